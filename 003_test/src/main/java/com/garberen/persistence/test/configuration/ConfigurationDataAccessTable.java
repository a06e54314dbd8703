/*
 * Describes the configuration table with a single unnamed index, a numeric id hash key plus a
 * numeric key range key. The same description builds the Index in ConfigurationDataAccessImpl and
 * is bound by the module.
 */
package com.garberen.persistence.test.configuration;

import com.garberen.persistence.TableDescription;

import javax.inject.Singleton;

import static com.garberen.persistence.AttrType.*;

@Singleton
public class ConfigurationDataAccessTable {
    public static TableDescription getTableDescription() {
        return TableDescription.builder()
                .tableName("configuration")
                .index(idx ->
                       idx
                       .hashKey("id", NUM)
                       .rangeKey("key", NUM)
                       .build())
                .build();
    }
}
