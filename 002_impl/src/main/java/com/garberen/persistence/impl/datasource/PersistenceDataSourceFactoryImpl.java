/*
 * Creates DataSources by choosing a PersistenceDataSource implementation from the endpoint URI's
 * scheme, then delegating to PersistenceDataSourceHandler, which decides whether a DataSource is
 * built or reused. The injected map links each PersistenceDataSourceType to a provider.
 */
package com.garberen.persistence.impl.datasource;

import com.garberen.cred.CredProvider;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.datasource.PersistenceDataSourceHandler;
import com.garberen.persistence.datasource.PersistenceDataSourceType;

import java.net.URI;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.sql.DataSource;

@Singleton
public class PersistenceDataSourceFactoryImpl {
    public static class Factory implements PersistenceDataSource.Factory {
        @Inject private Map<PersistenceDataSourceType, Provider<PersistenceDataSource>> persistenceDataSourceTypeProviderMap;
        @Inject private PersistenceDataSourceHandler persistenceDataSourceHandler;

        @Override
        public DataSource create(CredProvider credProvider, URI endpoint) {
            return getDataSource(credProvider, endpoint);
        }

        private synchronized DataSource getDataSource(CredProvider credProvider, URI endpoint) {
            PersistenceDataSourceType persistenceDataSourceType = PersistenceDataSourceType.valueOf(endpoint.getScheme().toUpperCase());
            PersistenceDataSource persistenceDataSource = persistenceDataSourceTypeProviderMap.get(persistenceDataSourceType).get();
            return persistenceDataSourceHandler.getDataSource(persistenceDataSource, credProvider, endpoint);
        }
    }
}
