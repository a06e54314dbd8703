/*
 * Turns rows of a query result into Java objects. Each row's JSON text is parsed into a map by
 * IndexConverter and then converted to the requested type by a ConvertValue. Key columns are read
 * with a getter chosen by JDBC type and passed through Util.normalizeValue with the classes Util
 * derives from the given keys, to build IndexKey objects. listItems reads only the JSON column,
 * getKeys only the key columns, and getItems the JSON column followed by the key columns.
 */
package com.garberen.persistence.impl.datasource;

import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.impl.Errors;
import com.garberen.persistence.impl.Util;
import com.garberen.persistence.impl.utility.IndexConverter;
import com.google.common.base.Strings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataSourceConnectionResultProcessor {
    /**
     * Rows are collected as maps first and converted only after the ResultSet is exhausted, so a
     * conversion failure surfaces after all rows are read. Column 1 holds the JSON; a null or
     * empty string becomes an empty map that is still passed to the converter, so three rows with
     * one empty value yield three results.
     */
    public <V> List<V> listItems(ResultSet rs, ConvertValue convertValue, Class<V> type) throws Exception {
        List<Map<String, Object>> results = new ArrayList<>();
        while ( rs.next() ) {
            Map<String, Object> asMap = new HashMap<>();
            String result = rs.getString(1);
            if ( !Strings.isNullOrEmpty(result) ) {
                asMap = IndexConverter.fromJson(result);
            }
            results.add(asMap);
        }

        List<V> list = new ArrayList<>();
        if ( results.size() > 0 ) {
            // Conversion is wrapped in Errors.rethrow because a stream lambda cannot throw a
            // checked exception.
            list = results.stream().map((asMap) -> Errors.rethrow(() -> convertValue.convertValue(asMap, type))).collect(Collectors.toList());
        }
        return list;
    }

    /**
     * Column 1 is the hash key and, when the second key class is non-null, column 2 is the range
     * key. Identical keys from several rows collapse into one set entry.
     */
    public Set<IndexKey> getKeys(ResultSet rs, Collection<IndexKey> keys) throws Exception {
        Class[] keyTypes = Util.getIndexKeyClasses(keys.toArray(new IndexKey[keys.size()]));
        Set<IndexKey> result = new HashSet<>();
        while ( rs.next() ) {
            int index = 1;
            IndexKey key = new IndexKey()
                .withHashKey(Util.normalizeValue(getObject(rs, index++), keyTypes[0]));
            if ( null != keyTypes[1] )
                key.withRangeKey(Util.normalizeValue(getObject(rs, index++), keyTypes[1]));
            result.add(key);
        }
        return result;
    }

    /**
     * Column 1 holds the JSON value, column 2 the hash key and column 3 the optional range key. A
     * null JSON column maps its key to null, and a later row with an equal key replaces the
     * earlier value in the map.
     */
    public <V> Map<IndexKey, V> getItems(ResultSet rs, Collection<IndexKey> keys, ConvertValue convertValue, Class<V> type) throws Exception {
        Class[] keyTypes = Util.getIndexKeyClasses(keys.toArray(new IndexKey[keys.size()]));
        Map<IndexKey, V> result = new HashMap<>();
        while ( rs.next() ) {
            int index = 1;
            String data = rs.getString(index++);
            V val = toObject(data, convertValue, type);
            IndexKey key = new IndexKey()
                .withHashKey(Util.normalizeValue(getObject(rs, index++), keyTypes[0]));
            if ( null != keyTypes[1] )
                key.withRangeKey(Util.normalizeValue(getObject(rs, index++), keyTypes[1]));
            result.put(key, val);
        }
        return result;
    }

    /**
     * Parsing and conversion errors come out unchecked: runtime exceptions unchanged, checked ones
     * wrapped.
     */
    private <T> T toObject(String json, ConvertValue convertValue, Class<T> clazz) {
        if ( null == json ) return null;
        try {
            Map<String, Object> data = IndexConverter.fromJson(json);
            return toObject(data, convertValue, clazz);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A null map returns null without calling the converter.
     */
    private <T> T toObject(Map<String, Object> data, ConvertValue convertValue, Class<T> clazz) {
        if ( null == data ) return null;
        try {
            return convertValue.convertValue(data, clazz);
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Chooses the getter from the column's declared JDBC type, so every listed numeric kind,
     * integers included, comes back as BigDecimal, text as String, binary as byte[] and booleans
     * as Boolean.
     */
    private Object getObject(ResultSet rs, int idx) throws SQLException {
        int type = rs.getMetaData().getColumnType(idx);
        switch ( type ) {
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.TINYINT:
                return rs.getBigDecimal(idx);
            case Types.CLOB:
            case Types.VARCHAR:
                return rs.getString(idx);
            case Types.BINARY:
            case Types.BLOB:
            case Types.VARBINARY:
                return rs.getBytes(idx);
            case Types.BOOLEAN:
                return rs.getBoolean(idx);
            case Types.NULL:
                return null;
            // Any other type, such as BIGINT, CHAR or a date column, throws, and the message
            // carries the numeric Types code.
            default:
                throw new UnsupportedOperationException("Unsupported DB type="+type+" look at documentation for java.sql.Types");
        }
    }
}
