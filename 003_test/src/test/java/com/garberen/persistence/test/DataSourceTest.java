/*
 * Covers the data source factory and PostgresDataSource directly. The first three tests need the
 * server named by the PERSISTENCE_* environment settings. The last one only inspects the settings
 * handed to the PostgreSQL driver for a client certificate login.
 */
package com.garberen.persistence.test;

import com.garberen.cred.CredPair;
import com.garberen.cred.SslCredPair;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.impl.postgres.datasource.PostgresDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.net.URI;
import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;
import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.Assert.*;

public class DataSourceTest {
    @Test
    public void schemePicksTheDataSourceAndIsCachedPerEndpoint() throws Exception {
        PersistenceDataSource.Factory factory = TestDatabase.injector().getInstance(PersistenceDataSource.Factory.class);
        DataSource dataSource = factory.create(Example.credProvider(), Example.endpoint());
        // The postgres scheme yields a Hikari pool. A second create for the same endpoint returns
        // that very instance.
        assertTrue(dataSource instanceof HikariDataSource);
        assertSame(dataSource, factory.create(Example.credProvider(), Example.endpoint()));
        try ( Connection conn = dataSource.getConnection() ) {
            // isValid waits at most one second for the server to answer.
            assertTrue(conn.isValid(1));
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownSchemeIsRefused() throws Exception {
        // A scheme the factory does not know makes create throw IllegalArgumentException.
        TestDatabase.injector().getInstance(PersistenceDataSource.Factory.class)
            .create(Example.credProvider(), URI.create("unknown://localhost/db"));
    }

    @Test
    public void wrongPasswordDoesNotConnect() throws Exception {
        // The user comes from the environment and only the password is replaced.
        CredPair wrong = new CredPair(Example.credProvider().getCredPair().getKeyId(), "wrong");
        // Built directly rather than through the factory, so this test owns the pool and closes it
        // in finally.
        HikariDataSource dataSource = (HikariDataSource) new PostgresDataSource().getDataSource(() -> wrong, Example.endpoint());
        try ( Connection conn = dataSource.getConnection() ) {
            fail("connected with a wrong password");
        } catch (Exception expected) {
            // String.valueOf turns a null message into "null" instead of throwing.
            assertTrue(String.valueOf(expected.getMessage()).contains("password authentication failed"));
        } finally {
            dataSource.close();
        }
    }

    @Test
    public void sslCredPairLogsInWithTheClientCertificate() {
        // The arguments are the user, the key file, the certificate and the root certificate, in
        // the order the assertions below check them.
        SslCredPair ssl = new SslCredPair("client", "/certs/client.pk8", "/certs/client.crt", "/certs/root.crt");
        HikariDataSource dataSource = (HikariDataSource) new PostgresDataSource()
            .getDataSource(() -> ssl, URI.create("postgres://localhost:5432/db"));
        PGSimpleDataSource pg = (PGSimpleDataSource) dataSource.getDataSource();
        assertEquals("client", pg.getUser());
        // With a certificate login no password is set, and sslmode is verify-ca. Host and database
        // name come from the URI's authority and path.
        assertNull(pg.getPassword());
        assertEquals("/certs/client.pk8", pg.getSslKey());
        assertEquals("/certs/client.crt", pg.getSslCert());
        assertEquals("/certs/root.crt", pg.getSslRootCert());
        assertEquals("verify-ca", pg.getSslMode());
        assertEquals("localhost", pg.getServerNames()[0]);
        assertEquals("db", pg.getDatabaseName());
    }
}
