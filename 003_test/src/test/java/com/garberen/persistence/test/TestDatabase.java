package com.garberen.persistence.test;

import com.garberen.persistence.Index;
import com.garberen.persistence.TableDescription;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import java.sql.Connection;
import java.sql.Statement;

/**
 * The example's wiring against the PostgreSQL of with-postgres.sh, with schema.sql applied once;
 * clear() empties the tables before each test.
 */
public class TestDatabase {
    private static Injector _injector;
    private static ObjectMapper _om = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public static synchronized Injector injector() throws Exception {
        if ( null == _injector ) {
            _injector = Example.createInjector();
            Example.applySchema(_injector);
        }
        return _injector;
    }

    public static void clear() throws Exception {
        PersistenceDataSource.Factory factory = injector().getInstance(PersistenceDataSource.Factory.class);
        try ( Connection conn = factory.create(Example.credProvider(), Example.endpoint()).getConnection();
              Statement statement = conn.createStatement() ) {
            statement.execute("DELETE FROM configuration; DELETE FROM \"user-setting\"");
        }
    }

    /**
     * An index on the table, as the data access classes build theirs; a null name gives the main
     * index.
     */
    public static <T> Index<T> index(Class<T> type, TableDescription table, String indexName) throws Exception {
        return injector().getInstance(Index.Factory.class).create(type)
            .withTableDescription(table, indexName)
            .withConvertValue(_om::convertValue)
            .build();
    }
}
