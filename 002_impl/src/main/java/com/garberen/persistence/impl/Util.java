package com.garberen.persistence.impl;

import com.garberen.persistence.IndexKey;

import java.math.BigDecimal;

public class Util {
    /**
     * Gives {hash key class, range key class}, taken from the first key that has each part; a
     * part that no key has gives null.
     */
    public static Class[] getIndexKeyClasses(IndexKey... keys) {
        Class[] result = new Class[2];
        for ( IndexKey key : keys ) {
            if ( null == result[0] && null != key.getHashKey() ) result[0] = key.getHashKey().getClass();
            if ( null == result[1] && null != key.getRangeKey() ) result[1] = key.getRangeKey().getClass();
        }
        return result;
    }

    /**
     * Gives a column value as the caller's key type, so that keys read back equal the keys asked
     * for. Numbers are read as BigDecimal; other values and a null type pass through.
     */
    public static Object normalizeValue(Object value, Class type) {
        if ( !(value instanceof BigDecimal) || null == type ) return value;
        BigDecimal number = (BigDecimal) value;
        if ( Long.class.equals(type) ) return number.longValueExact();
        if ( Integer.class.equals(type) ) return number.intValueExact();
        return number;
    }
}
