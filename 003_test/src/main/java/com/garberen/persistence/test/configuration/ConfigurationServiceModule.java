/*
 * Adds the configuration table description to the TableDescription set that Guice assembles, and
 * binds ConfigurationDataAccess to its implementation as a singleton.
 */
package com.garberen.persistence.test.configuration;

import com.garberen.persistence.TableDescription;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public class ConfigurationServiceModule extends AbstractModule
{
    // All instances of this module compare equal, so it is installed only once.
    @Override public int hashCode()
    {
        return getClass().hashCode();
    }
    @Override public boolean equals(Object obj)
    {
        return null != obj && obj.getClass().equals(getClass());
    }

    @Override
    protected void configure()
    {
        // Other modules, such as SettingServiceModule, contribute to the same set.
        Multibinder<TableDescription> tables = Multibinder.newSetBinder(binder(), TableDescription.class);
        tables.addBinding().toInstance(ConfigurationDataAccessTable.getTableDescription());
        // One implementation instance, and so one initialized index, is shared by every injection
        // point.
        bind(ConfigurationDataAccess.class).to(ConfigurationDataAccessImpl.class)
            .in(Singleton.class);
    }
}
