/*
 * Declares contracts that turn a credential provider and a URI into a JDBC DataSource, either
 * directly or through a factory.
 */
package com.garberen.persistence.datasource;

import com.garberen.cred.CredProvider;

import java.net.URI;

import javax.sql.DataSource;

public interface PersistenceDataSource {
    DataSource getDataSource(CredProvider cred, URI uri);
    static interface Factory {
        DataSource create(CredProvider cred, URI uri);
    }
}
