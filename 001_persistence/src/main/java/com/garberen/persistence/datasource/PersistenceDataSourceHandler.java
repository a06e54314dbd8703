/*
 * Obtains a DataSource by combining a PersistenceDataSource dialect with credentials and a URI.
 */
package com.garberen.persistence.datasource;

import com.garberen.cred.CredProvider;

import java.net.URI;

import javax.sql.DataSource;

public interface PersistenceDataSourceHandler {
    DataSource getDataSource(PersistenceDataSource dialect, CredProvider cred, URI uri);
}
