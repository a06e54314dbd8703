/*
 * Maps an attribute type to the name PostgreSQL's jsonb_typeof reports for values of that type, so
 * a type check can be written against the stored JSON.
 */
package com.garberen.persistence.impl.postgres.utility;

import com.garberen.persistence.AttrType;

public class PostgresTypeConversion {
    /**
     * The name jsonb_typeof gives a value of this type.
     */
    public static String typeOf(AttrType attrType) {
        switch ( attrType ) {
            case NUM:
                return "number";
            case STR:
                return "string";
            // Sets and lists both map to "array", so a type check cannot tell them apart; every
            // other type throws at the default branch.
            case STR_SET:
            case LIST:
                return "array";
            default:
                throw new IllegalArgumentException("Unsupported type " + attrType);
        }
    }
}
