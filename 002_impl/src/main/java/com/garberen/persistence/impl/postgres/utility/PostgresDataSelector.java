package com.garberen.persistence.impl.postgres.utility;

/**
 * Items are kept as JSON in one jsonb column; these address it and its attributes.
 */
public class PostgresDataSelector {
    private static final String DATA_COLUMN = "data";

    public static String getDataColumn() {
        return DATA_COLUMN;
    }

    /**
     * The cast that follows the placeholder of the JSON text.
     */
    public static String getTypeIndicator() {
        return "::jsonb";
    }

    /**
     * The attribute as jsonb.
     */
    public static String getAttributeElement(String attrName) {
        return DATA_COLUMN + "->" + PostgresSyntaxUtility.quote(attrName);
    }

    /**
     * The attribute as text.
     */
    public static String getAttributeField(String attrName) {
        return DATA_COLUMN + "->>" + PostgresSyntaxUtility.quote(attrName);
    }

    /**
     * The attribute typed for comparison with the constant: numeric for a number, else text.
     */
    public static <V> String getDataColumnSelector(String attrName, V constant) {
        if ( constant instanceof Number ) {
            return "(" + getAttributeField(attrName) + ")::numeric";
        }
        return getAttributeField(attrName);
    }
}
