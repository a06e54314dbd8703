/*
 * Declares a Postgres callback that updates one item by key with an attribute map and nested
 * builders under a condition expression.
 */
package com.garberen.persistence.postgres.update;

import com.garberen.persistence.query.QueryBuilder;
import com.garberen.persistence.query.QueryExpression;
import com.garberen.persistence.update.UpdateReturnValue;

import java.util.List;
import java.util.Map;

public interface PostgresUpdateItemBuilder
{
    /**
     * The item it returns is shaped by the UpdateReturnValue that is passed in.
     */
    static interface UpdateItem {
        <V> V updateItem(Object conn, Object key, Class<V> itemClass, UpdateReturnValue retVal, Map<String, Object> attributes, List<QueryBuilder> updateRecurse, QueryExpression condExpr);
    }
}
