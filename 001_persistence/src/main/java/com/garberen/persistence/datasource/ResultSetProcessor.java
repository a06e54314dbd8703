/*
 * Declares callbacks that read a JDBC ResultSet into typed items or index keys; each one may throw
 * any exception while reading.
 */
package com.garberen.persistence.datasource;

import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.IndexKey;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ResultSetProcessor {
    /**
     * Returns items keyed by IndexKey, guided by the required key names, with values converted
     * into itemClass through convertValue.
     */
    static interface GetItems {
        <V> Map<IndexKey, V> process(ResultSet resultSet, Collection<IndexKey> requiredKeyNames, ConvertValue convertValue, Class<V> itemClass) throws Exception;
    }
    /**
     * Returns items as a list, in the order the list holds them, with values converted into
     * itemClass.
     */
    static interface ListItems {
        <V> List<V> process(ResultSet resultSet, ConvertValue convertValue, Class<V> itemClass) throws Exception;
    }
    /**
     * Collects index keys for the given key names into a Set, which holds no duplicates.
     */
    static interface GetKeys {
        Set<IndexKey> process(ResultSet resultSet, Collection<IndexKey> keyNames) throws Exception;
    }
}
