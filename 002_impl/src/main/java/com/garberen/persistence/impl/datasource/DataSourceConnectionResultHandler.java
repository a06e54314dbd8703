/*
 * Runs a query on a new connection and hands the open ResultSet to one of three ResultSetProcessor
 * variants, which yield a list of converted values, a set of keys, or a key-to-value map. All
 * three overloads follow the same steps: prepare the SQL, bind sqlParams in order, execute,
 * process, then close the ResultSet, statement and connection in the reverse order of opening.
 * Exceptions come out unchecked through the inherited withResult.
 */
package com.garberen.persistence.impl.datasource;

import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.datasource.ResultSetProcessor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

public class DataSourceConnectionResultHandler extends DataSourceConnectionHandler {
    /**
     * The processor must read every row it needs before returning, because the ResultSet is closed
     * straight afterwards.
     */
    public <V> List<V> withResult(DataSource dataSource, String sql, List<Object> sqlParams, ResultSetProcessor.ListItems resultSetProcessor, ConvertValue convertValue, Class<V> type) {
        return withResult(dataSource, conn -> {
                try ( PreparedStatement statement = conn.prepareStatement(sql); ) {
                    setObjects(statement, sqlParams);
                    try ( ResultSet rs = statement.executeQuery(); ) {
                        return resultSetProcessor.process(rs, convertValue, type);
                    }
                }
            });
    }

    /**
     * The keys collection is forwarded to the processor together with the ResultSet.
     */
    public Set<IndexKey> withResult(DataSource dataSource, String sql, List<Object> sqlParams, ResultSetProcessor.GetKeys resultSetProcessor, Collection<IndexKey> keys) {
        return withResult(dataSource, conn -> {
                try ( PreparedStatement statement = conn.prepareStatement(sql); ) {
                    setObjects(statement, sqlParams);
                    try ( ResultSet rs = statement.executeQuery(); ) {
                        return resultSetProcessor.process(rs, keys);
                    }
                }
            });
    }

    /**
     * Combines the other two overloads: the processor receives the keys plus the converter and
     * target type.
     */
    public <V> Map<IndexKey, V> withResult(DataSource dataSource, String sql, List<Object> sqlParams, ResultSetProcessor.GetItems resultSetProcessor, Collection<IndexKey> keys, ConvertValue convertValue, Class<V> type) {
        return withResult(dataSource, conn -> {
                try ( PreparedStatement statement = conn.prepareStatement(sql); ) {
                    setObjects(statement, sqlParams);
                    try ( ResultSet rs = statement.executeQuery(); ) {
                        return resultSetProcessor.process(rs, keys, convertValue, type);
                    }
                }
            });
    }
}
