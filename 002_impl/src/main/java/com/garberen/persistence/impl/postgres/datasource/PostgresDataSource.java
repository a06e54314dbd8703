/*
 * Builds a pooled JDBC data source for a Postgres endpoint. The endpoint URI is rewritten into a
 * jdbc:postgresql URL, and a simple Postgres data source gets that URL and the provider's
 * credentials. A Hikari pool wraps it and is what callers get back.
 */
package com.garberen.persistence.impl.postgres.datasource;

import com.garberen.cred.CredPair;
import com.garberen.cred.CredProvider;
import com.garberen.cred.SslCredPair;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.zaxxer.hikari.HikariDataSource;

import java.net.URI;
import java.net.URISyntaxException;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

public class PostgresDataSource implements PersistenceDataSource {

    @Override
    public DataSource getDataSource(CredProvider credProvider, URI endpoint) {

        String url = toUrl(endpoint);
        CredPair cp = credProvider.getCredPair();
        PGSimpleDataSource ds = new PGSimpleDataSource();
        HikariDataSource hikariDataSource = new HikariDataSource();
        // The pool opens its connections through ds, so the URL and credentials set on ds after
        // this line still apply to pooled connections.
        hikariDataSource.setDataSource(ds);
        ds.setUrl(url);

        // With no credential pair only the URL is set, with no user and no password.
        if(null != cp) {
            // An SSL pair gives client certificate login: the certificate, CA root and key files
            // are set, and the key id becomes the user name; verify-ca checks the server
            // certificate against that CA but not the host name.
            if(cp instanceof SslCredPair) {
                SslCredPair sslCredPair = (SslCredPair) cp;

                ds.setSslCert(sslCredPair.getCert());
                ds.setSslRootCert(sslCredPair.getCaCert());
                ds.setSslKey(sslCredPair.getSecret());

                ds.setUser(sslCredPair.getKeyId());

                ds.setSslMode("verify-ca");
                ds.setSsl(true);

            } else {
                ds.setUser(cp.getKeyId());
                ds.setPassword(cp.getSecret());
            }
        }

        return hikariDataSource;
    }

    private String toUrl(URI endpoint) {
        try {
            return new URI("jdbc:postgresql",
                           endpoint.getAuthority(),
                           endpoint.getPath(),
                           endpoint.getQuery(),
                           endpoint.getFragment()).toString();
        } catch(URISyntaxException ex) {
            throw new RuntimeException(ex);
        }
    }
}
