/*
 * Builds a Guice injector from the persistence module and the two service modules, then creates
 * the tables, and only then touches data. endpoint and credProvider read the environment on each
 * call. Both the injector and applySchema use them, so both reach the same database. Writes go
 * through the injected data access objects. Reads are printed as JSON with a separate
 * ObjectMapper.
 */
package com.garberen.persistence.test;

import com.garberen.cred.CredPair;
import com.garberen.cred.CredProvider;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.impl.PersistenceModule;
import com.garberen.persistence.test.configuration.Configuration;
import com.garberen.persistence.test.configuration.ConfigurationDataAccess;
import com.garberen.persistence.test.configuration.ConfigurationServiceModule;
import com.garberen.persistence.test.setting.Setting;
import com.garberen.persistence.test.setting.SettingDataAccess;
import com.garberen.persistence.test.setting.SettingServiceModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Wires the data access services to the PostgreSQL that the settings PERSISTENCE_ENDPOINT
 * (postgres://host:port/db), PERSISTENCE_USER and PERSISTENCE_PASSWORD name, applies schema.sql,
 * then writes, reads and lists a few items.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Injector injector = createInjector();
        // The schema has to run before the first create, because the tables come from schema.sql.
        applySchema(injector);
        ObjectMapper om = new ObjectMapper();

        ConfigurationDataAccess configurations = injector.getInstance(ConfigurationDataAccess.class);
        for ( long key = 1; key <= 2; key++ ) {
            Configuration configuration = new Configuration();
            // Both configurations share id 1 and differ only in key, 1 and 2. They are therefore
            // two items under one hash key, and read(1L, ONE) finds the first.
            configuration.setId(1L);
            configuration.setKey(BigDecimal.valueOf(key));
            configuration.setDescription("Description " + key);
            configuration.setVersion(1L);
            configurations.create(configuration);
        }
        System.out.println("read: " + om.writeValueAsString(configurations.read(1L, BigDecimal.ONE)));
        System.out.println("list: " + om.writeValueAsString(configurations.list()));

        SettingDataAccess settings = injector.getInstance(SettingDataAccess.class);
        for ( long id = 1; id <= 2; id++ ) {
            Setting setting = new Setting();
            setting.setId(id);
            setting.setUserId(100 + id);
            setting.setKey(id);
            // The last byte of each key is the id, so the two settings differ. The public key is a
            // byte array and the master key a ByteBuffer, so both binary forms get written.
            setting.setPublicKey(new byte[] {1, 2, (byte) id});
            setting.setMasterKey(ByteBuffer.wrap(new byte[] {3, 4, (byte) id}));
            settings.insert(setting);
        }
        // Settings are looked up by id alone, so 2L returns the second setting written.
        System.out.println("retrieve: " + om.writeValueAsString(settings.retrieve(2L)));
        System.out.println("list: " + om.writeValueAsString(settings.list()));
    }

    public static URI endpoint() {
        return URI.create(System.getenv("PERSISTENCE_ENDPOINT"));
    }

    public static CredProvider credProvider() {
        CredPair credPair = new CredPair(System.getenv("PERSISTENCE_USER"), System.getenv("PERSISTENCE_PASSWORD"));
        // The pair is built once per call to credProvider, and the lambda hands back that same
        // pair each time it is asked.
        return () -> credPair;
    }

    public static Injector createInjector() {
        return Guice.createInjector(new PersistenceModule(endpoint(), credProvider()),
                                    new ConfigurationServiceModule(),
                                    new SettingServiceModule());
    }

    /**
     * Creates the tables through the library's own DataSource.
     */
    public static void applySchema(Injector injector) throws Exception {
        // The whole script is read into one string and handed to the driver in a single execute
        // call.
        String schema = Files.readString(new ResourceUtility().loadResource("schema.sql").toPath());
        PersistenceDataSource.Factory factory = injector.getInstance(PersistenceDataSource.Factory.class);
        // Try-with-resources closes the statement and then the connection. The DataSource itself
        // is left to the factory, which DataSourceTest expects to hand back the same instance per
        // endpoint.
        try ( Connection conn = factory.create(credProvider(), endpoint()).getConnection();
              Statement statement = conn.createStatement() ) {
            statement.execute(schema);
        }
    }
}
