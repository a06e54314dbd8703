/*
 * Lists the storage backends that a data source can be set up for.
 */
package com.garberen.persistence.datasource;

public enum PersistenceDataSourceType
{
    DDB, POSTGRES, MYSQL, LOCAL
}
