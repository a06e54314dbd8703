/*
 * Extends the generic query builder with Postgres callbacks that list and count the items matched
 * by a query expression, paged through a PageIterator.
 */
package com.garberen.persistence.postgres.query;

import com.garberen.persistence.PageIterator;
import com.garberen.persistence.QueryItemsBuilder;
import com.garberen.persistence.query.QueryExpression;

import java.util.List;

public interface PostgresQueryItemsBuilder<T>
    extends QueryItemsBuilder<T>
{
    /**
     * The connection is typed as Object, so an implementation must cast it to its own connection
     * type.
     */
    static interface ListItems {
        <V> List<V> listItems(Object conn, QueryExpression queryExpression, Class<V> itemClass, PageIterator pageIterator);
    }
    /**
     * Returns a count as an int instead of the items themselves.
     */
    static interface CountItems {
        int countItems(Object conn, QueryExpression queryExpression, PageIterator pageIterator);
    }
}
