/*
 * Adds the user-setting table description to the shared TableDescription set, and binds
 * SettingDataAccess to its implementation as a singleton.
 */
package com.garberen.persistence.test.setting;

import com.garberen.persistence.TableDescription;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import javax.inject.Singleton;

public class SettingServiceModule extends AbstractModule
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
        // This uses the same set that ConfigurationServiceModule adds to.
        Multibinder<TableDescription> tables = Multibinder.newSetBinder(binder(), TableDescription.class);
        tables.addBinding().toInstance(SettingDataAccessTable.getTableDescription());
        // The singleton scope means init builds the three index views only once.
        bind(SettingDataAccess.class).to(SettingDataAccessImpl.class)
            .in(Singleton.class);
    }
}
