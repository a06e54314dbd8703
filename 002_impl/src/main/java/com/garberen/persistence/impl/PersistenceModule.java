/*
 * A Guice module that binds the data source handler and the data source factory, and registers
 * PostgresDataSource under the POSTGRES key of a map of data sources. It also builds one
 * IndexBuilder.Factory from the endpoint and credential provider given to the constructor, and
 * binds that single instance to both the plain Index.Factory key and the Index.Factory key named
 * BASE.
 */
package com.garberen.persistence.impl;

import com.garberen.cred.CredProvider;
import com.garberen.persistence.Index;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.datasource.PersistenceDataSourceHandler;
import com.garberen.persistence.datasource.PersistenceDataSourceType;
import com.garberen.persistence.impl.datasource.PersistenceDataSourceFactoryImpl;
import com.garberen.persistence.impl.datasource.PersistenceDataSourceHandlerImpl;
import com.garberen.persistence.impl.postgres.datasource.PostgresDataSource;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;

import java.net.URI;

import javax.inject.Singleton;

/**
 * Joins the PostgreSQL implementation: indexes created through Index.Factory reach the endpoint
 * with the credentials given here.
 */
public class PersistenceModule extends AbstractModule
{
    private URI _endpoint;
    private CredProvider _credProvider;

    public PersistenceModule(URI endpoint, CredProvider credProvider)
    {
        _endpoint = endpoint;
        _credProvider = credProvider;
    }

    @Override
    protected void configure()
    {
        bind(PersistenceDataSourceHandler.class).to(PersistenceDataSourceHandlerImpl.class);
        // The Singleton scope makes every injection point share one data source factory.
        bind(PersistenceDataSource.Factory.class).to(PersistenceDataSourceFactoryImpl.Factory.class)
            .in(Singleton.class);
        // MapBinder lets other modules add data source types to the same injected Map; binding
        // POSTGRES a second time is an error, because this binder does not permit duplicate keys.
        MapBinder<PersistenceDataSourceType, PersistenceDataSource> dataSources =
            MapBinder.newMapBinder(binder(), PersistenceDataSourceType.class, PersistenceDataSource.class);
        dataSources.addBinding(PersistenceDataSourceType.POSTGRES).to(PostgresDataSource.class);

        // Because this object is created here rather than by Guice, its PostgresIndex.Factory
        // field is filled by member injection of the bound instance.
        IndexBuilder.Factory indexFactory = new IndexBuilder.Factory(_endpoint, _credProvider);
        bind(Index.Factory.class).toInstance(indexFactory);
        // Code that asks for the factory named BASE gets the same object as the unnamed binding,
        // with the same endpoint and credentials.
        bind(Index.Factory.class).annotatedWith(Names.named("BASE")).toInstance(indexFactory);
    }
}
