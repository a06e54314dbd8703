/*
 * Implements the Index contract on a Postgres table reached through a JDBC DataSource. Items are
 * turned into attribute maps with ConvertValue. For each operation, PostgresIndexQuery builds a
 * QueryExpression that appends SQL text and positional parameters.
 * DataSourceConnectionResultHandler runs that SQL on the lazily created DataSource, and
 * DataSourceConnectionResultProcessor turns the rows back into items or keys. The query and update
 * builders are handed method references back into this class, so their final step runs the private
 * listItems, countItems or updateItem. Writes, deletes and key lookups are allowed only on the
 * main index; an instance built with an index name can only be listed, scanned, counted and
 * queried.
 */
package com.garberen.persistence.impl.postgres.index;

import com.garberen.cred.CredProvider;
import com.garberen.crypto.KeyProvider;
import com.garberen.persistence.ConvertMarker;
import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.FilterCondFn;
import com.garberen.persistence.Index;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.IndexType;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.QueryItemsBuilder;
import com.garberen.persistence.UpdateItemBuilder;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.impl.IndexBuilder;
import com.garberen.persistence.impl.datasource.DataSourceConnectionResultHandler;
import com.garberen.persistence.impl.datasource.DataSourceConnectionResultProcessor;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.query.PostgresQueryItemsBuilderImpl;
import com.garberen.persistence.impl.postgres.update.PostgresUpdateItemBuilderImpl;
import com.garberen.persistence.impl.utility.IdentifierSupport;
import com.garberen.persistence.query.QueryBuilder;
import com.garberen.persistence.query.QueryExpression;
import com.garberen.persistence.update.UpdateReturnValue;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityExistsException;
import javax.persistence.RollbackException;
import javax.sql.DataSource;

/**
 * One instance serves one table or secondary index. It holds the builder's settings plus a
 * DataSource that is made on first use and then reused by every call.
 */
public class PostgresIndex<T> implements Index<T> {
    /**
     * The constructor is private and is called with new, so the injector never fills the
     * instance's own fields; this factory is the way to get an instance with its dependencies set.
     */
    public static class Factory {
        @Inject
        @Named("BASE")
        private Index.Factory _indexFactory;

        @Inject
        private PersistenceDataSource.Factory _persistenceDataSourceFactory;

        @Inject
        protected Factory() {
        }

        /**
         * Copies the factory's injected base index factory and data source factory into the new
         * instance; without this, clone and getDataSource would hit null fields.
         */
        public <T> PostgresIndex<T> create(IndexBuilder<T> indexBuilder) {
            PostgresIndex<T> result = new PostgresIndex<>(indexBuilder);
            result._indexFactory = _indexFactory;
            result._persistenceDataSourceFactory = _persistenceDataSourceFactory;
            return result;
        }
    }

    /*
     * Private Data
     */
    private Class<T> _clazz;
    /**
     * Attribute holding the hash key; every key lookup, update and delete filters on it.
     */
    private String _hkName;
    /**
     * May be null for tables keyed by hash key alone; range key checks and the range key parts of
     * markers depend on that.
     */
    private String _rkName;
    /**
     * Extra attributes copied into page markers and passed to listing queries beside the hash and
     * range keys; may be null.
     */
    private String[] _otherKeyNames;
    /**
     * Stored after quoting by the constructor, so SQL built from it and getTableName both see the
     * quoted form.
     */
    private String _tableName;
    private String _indexName;
    private URI _endpoint;

    private ConvertValue _convertValue;
    private ConvertMarker _convertMarker;
    private KeyProvider _keyProvider;
    private CredProvider _credProvider;
    private URI _proxyEndpoint;
    private Set<String> _noEncrypt;
    /**
     * Read only by clone, which uses the Integer.MAX_VALUE sentinel to turn infinite retry back on
     * in the new builder.
     */
    private int _maxRetries;

    /**
     * Fixed at construction and checked by validateIndexType before every write, delete and key
     * lookup.
     */
    private final IndexType _indexType;

    /**
     * Null until the first database call; getDataSource creates it once and reuses it.
     */
    private DataSource               _dataSource = null;
    private DataSourceConnectionResultHandler _dataSourceConnectionResultHandler;
    private DataSourceConnectionResultProcessor _dataSourceConnectionResultProcessor;
    private PostgresPostgresFilterConditionBuilder _condBuilder;

    /*
     * Dependency Injections
     */
    @Inject
    @Named("BASE")
    private Index.Factory _indexFactory;

    /**
     * Set by Factory.create rather than by the injector; getDataSource needs it to build the
     * connection pool.
     */
    @Inject
    private PersistenceDataSource.Factory _persistenceDataSourceFactory;

    /*
     * Methods
     */
    @Inject
    private PostgresIndex(IndexBuilder<T> indexBuilder) {
        _clazz               = indexBuilder.getType();
        _hkName              = indexBuilder.getHashKeyName();
        _rkName              = indexBuilder.getRangeKeyName();
        _otherKeyNames       = indexBuilder.getOtherKeyNames();
        _tableName           = indexBuilder.getTableName();
        _indexName           = indexBuilder.getIndexName();
        _endpoint            = indexBuilder.getEndpoint();
        _convertValue        = indexBuilder.getConvertValue();
        _convertMarker       = indexBuilder.getConvertMarker();
        _keyProvider         = indexBuilder.getKeyProvider();
        _credProvider        = indexBuilder.getCredProvider();
        _proxyEndpoint       = indexBuilder.getProxyEndpoint();
        _noEncrypt           = indexBuilder.getNoEncrypt();
        // Infinite retry is stored as Integer.MAX_VALUE, and any other builder gets 3; clone tests
        // for exactly MAX_VALUE.
        _maxRetries          = indexBuilder.hasInfiniteRetry() ? Integer.MAX_VALUE : 3;
        // The type is decided from the raw index name before quoting; a null name means the main
        // table.
        _indexType           = _indexName != null ? IndexType.GLOBAL_SECONDARY_INDEX : IndexType.MAIN_INDEX;
        _dataSourceConnectionResultHandler = new DataSourceConnectionResultHandler();  
        _dataSourceConnectionResultProcessor = new DataSourceConnectionResultProcessor();
        _condBuilder         = new PostgresPostgresFilterConditionBuilder();

        // Quoting comes after the index type is chosen, so it can't change which kind of index
        // this is.
        _tableName           = IdentifierSupport.quoteIdentifierIfNecessary(_tableName);
        _indexName           = IdentifierSupport.quoteIdentifierIfNecessary(_indexName);
    }

    /**
     * Will clone the index, applying the correct class parameter and
     * all of the same builder parameters. This can be used to simplify
     * implementations and to "upcast" the index.
     * @return a cloned builder using this index as a model.
     */
    @Override
    public <N> Index.Builder<N> clone(Class<N> clazz) {

        // The new builder gets the stored, already quoted table and index names. The cast assumes
        // the base factory returns an IndexBuilder, since Index.Builder has no way to set the
        // other key names; any other builder type fails with ClassCastException.
        Index.Builder<N> builder = _indexFactory.create(clazz)
            .withEndpoint(_endpoint)           
            .withConvertMarker(_convertMarker)
            .withHashKeyName(_hkName)
            .withRangeKeyName(_rkName)
            .withConvertValue(_convertValue)
            .withNoEncrypt(_noEncrypt.toArray(new String[_noEncrypt.size()]))
            .withIndexName(_tableName, _indexName)
            .withCredProvider(_credProvider)
            .withProxy(_proxyEndpoint)
            .withKeyProvider(_keyProvider)
            ;
        ((IndexBuilder<N>) builder).withOtherKeyNames(_otherKeyNames);

        // The retry count is the only record of the infinite-retry flag, so it is rebuilt from the
        // sentinel.
        if(Integer.MAX_VALUE == _maxRetries) {
            builder.withInfiniteRetry();
        }

        return builder;
    }

    @Override
    public QueryItemsBuilder<T> queryItems(Object hk, PageIterator pageIterator) {
        // Hands the builder callbacks into the private countItems and listItems, so the query it
        // builds runs here, filtered by the given hash key.
        return new PostgresQueryItemsBuilderImpl<>(
            _hkName,
            hk,
            _rkName,
            _indexType,
            pageIterator,
            this::countItems,
            this::listItems,
            _clazz);
    }

    @Override
    public List<T> scanItems(PageIterator pageIterator) {
        // A null hash key and a null expression list the whole table or index, a page at a time
        // when a PageIterator is given.
        return listItems(null, null, _clazz, pageIterator);
    }

    @Override
    public int countItems(PageIterator pageIterator) {
        // Counts only the rows listItems returns; with a PageIterator that list is cut to the page
        // size, so the count is at most one page.
        return countItems(null, null, pageIterator);
    }

    @Override
    public T getItem(Object hk, Object rk) {
        return getItem(hk, rk, null, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> V getItem(Object hk, Object rk, Collection<String> attributes, Class<V> type) {
        // A null type means items come back as the index's own class.
        if(null == type) {
            type = (Class<V>) _clazz;
        }
        IndexKey key = new IndexKey()
            .withHashKey(hk)
            .withRangeKey(rk);

        // The lookup works because getItems returns a map keyed by keys equal to the one built
        // here; a missing item gives null.
        Map<IndexKey, V> items = getItems(type, key);
        return items.get(key);
    }

    @Override
    public Map<IndexKey, T> getItems(IndexKey... keys) {
        return getItems(_clazz, keys);
    }

    @Override
    public Set<IndexKey> itemsExist(IndexKey... keys) {
        // Goes through getKeys, which reads only which keys exist and not the items themselves.
        return getKeys(keys);
    }

    @Override
    public T putItem(T item) {
        // The key is read from the item's converted attribute map, and the range key only when one
        // is configured.
        IndexKey key = getKey(item);
        // The read and the write are two separate statements, so the returned value is the row as
        // read just before the overwrite.
        T old = getItem(key.getHashKey(), key.getRangeKey());
        putItems(item);
        return old;
    }

    @Override
    public void putItemOrThrow(T item) throws EntityExistsException {
        // overwrite false builds an insert that does not replace an existing row with the same
        // key.
        putItems(false, item);
    }

    @Override
    public void putItems(T... items) {
        putItems(true, items);
    }

    @Override
    public UpdateItemBuilder<T> updateItem(Object hk, Object rk) {
        // Checks the keys and index type when the builder is created, so a bad call fails before
        // any update expression is built.
        validateRequiredKeys(hk, rk);
        validateIndexType(IndexType.MAIN_INDEX);
        return new PostgresUpdateItemBuilderImpl<>(
            hk,
            rk,
            _clazz,
            this::updateItem,
            _convertValue);
    }

    @Override
    public void deleteItem(
        Object hk, Object rk, FilterCondFn filterCondFn) throws RollbackException {
        IndexKey key = new IndexKey()
            .withHashKey(hk)
            .withRangeKey(rk);

        // The filter builder's result is cast to QueryExpression, so filterCondFn must return the
        // expression built on _condBuilder.
        QueryExpression filterExpression = (null == filterCondFn) ? null :
            (QueryExpression) filterCondFn.run(_condBuilder);
        
        int count = deleteItems(filterExpression, key);
        // With a filter, a delete of zero rows means the item was absent or failed the condition,
        // and this is raised as a rollback. Without a filter, deleting a missing key does nothing
        // and raises nothing.
        if(null != filterExpression && count < 1) {
            throw new RollbackException();
        }
    }

    @Override
    public void deleteItems(IndexKey ... keys) {
        // A null filter deletes by key alone; an empty key list makes the private overload throw
        // IllegalArgumentException.
        deleteItems(null, keys);
    }

    @Override
    public String getHashKeyName() {
        return _hkName;
    }

    @Override
    public String getRangeKeyName() {
        return _rkName;
    }

    @Override
    public String getTableName() {
        return _tableName;
    }

    @Override
    public String toMarker(T item, boolean hasHashKey) {
        // The marker is built from key attributes only, matching what updatePageIterator puts into
        // markers.
        return toMarker(getKeyAttributes(item), hasHashKey);
    }

    /*
     * Private Methods
     */
    private <V> V updateItem(Object hk, Object rk, Class<V> type,
        UpdateReturnValue returnValue,
        Map<String, Object> defaultJson,
        List<QueryBuilder> updateExpressions,
        QueryExpression conditionExpr) {

        // Each update expression runs as its own UPDATE statement, and the affected row counts are
        // added up.
        IndexKey indexKey = new IndexKey().withHashKey(hk).withRangeKey(rk);

        // First attempt to update the item, this will return 0 for
        // non-existing items. If that is the case, default in a put
        // to create the item.
        int updated = 0;
        for(QueryBuilder expression : updateExpressions) {
                List<Object> sqlParams = new ArrayList<>();
                StringBuilder sql = new StringBuilder();

                PostgresIndexQuery.update(indexKey, expression, conditionExpr,
                                          _tableName, _hkName, _rkName)
                                  .append(sql, sqlParams);

                // For example, two expressions that each match the existing row give updated = 2,
                // so no insert follows.
                updated += _dataSourceConnectionResultHandler.executeUpdate(
                                                        getDataSource(),
                                                        sql.toString(), sqlParams);
        }

        // A total of zero, which also happens when updateExpressions is empty, is treated as a
        // missing item.
        if(updated <= 0) {
            // Non-existing item...
            // for postgres, we don't have overriding. Here we create from the default
            // json value.
            Map<String, Object> data = new HashMap<>();
            // defaultJson must be non-null on this path, since HashMap.putAll rejects null; the
            // key values are put after it so they override any keys in the defaults.
            data.putAll(defaultJson);
            data.put(_hkName, hk);
            if(null != _rkName) {
                data.put(_rkName, rk);
            }
            // Passes overwrite false and insertOnly true, and the insert's row count replaces the
            // update total.
            updated = putItems(false, true, ImmutableList.of(data));
        }

        V item = null;
        // The item is read back in a separate statement unless the caller asked for RETURN_NULL.
        if(returnValue != UpdateReturnValue.RETURN_NULL && updated >= 0) {
            item = getItem(hk, rk, null, type);
        }

        return item;
    }

    private int countItems(Object hk, QueryExpression expression, PageIterator pageIterator) {
        // Loads the rows and counts them, so a count costs as much as a listing.
        return listItems(hk, expression, _clazz, pageIterator)
            .size();
    }

    private <V> List<V> listItems(Object hk, QueryExpression expression, Class<V> type, PageIterator pageIterator) {
        List<Object> sqlParams = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        // The query builder receives the page marker, converter and all key names, so it can start
        // after a marker and order by the keys.
        QueryExpression queryExpression = PostgresIndexQuery.listItems(_indexType, hk, expression, pageIterator,
                                                                       _convertMarker, _tableName, _hkName, _rkName, _otherKeyNames);
        // With a null expression nothing is appended, and the handler gets an empty SQL string and
        // no parameters.
        if(queryExpression != null) {
            queryExpression.append(sql, sqlParams);
        }

        List<V> results = _dataSourceConnectionResultHandler.withResult(
                                                        getDataSource(),
                                                        sql.toString(), 
                                                        sqlParams, 
                                                        _dataSourceConnectionResultProcessor :: listItems,
                                                        _convertValue, 
                                                        type);
        // Markers are worked out from the full result before trimming, because a row beyond the
        // page size is what signals a next page.
        updatePageIterator(hk, results, pageIterator);
        // Trimmed to the page size, for example 11 rows with a page size of 10 give the first 10,
        // with the marker taken from the 10th.
        return Collections.unmodifiableList((pageIterator != null) ? 
            results.subList(0, Math.min(results.size(), pageIterator.getPageSize())) : results);
    }

    private <V> void updatePageIterator(Object hk, List<V> results, PageIterator pageIterator) {
        // A page size of zero or less, or no iterator, leaves the markers untouched.
        if(pageIterator != null && pageIterator.getPageSize() > 0) {
            String marker = null;
            String prevMarker = null;
            int pageSize = pageIterator.getPageSize();
            // Only a row past the page size gives a next marker. Exactly pageSize rows means this
            // is the last page, and the marker is set to null.
            if(results.size() > pageSize) {
                V extraItem = results.get(pageSize);
                if(extraItem != null) {
                    // marker should continue at the last item served in this page.
                    V lastItem = results.get(pageSize - 1);
                    marker = getMarker(hk, lastItem);
                }
            }
            // A previous marker is set only when this page was reached from a marker, so the first
            // page always gets a null prevMarker.
            if(pageIterator.getMarker() != null && results.size() > 0) {
                V firstItem = results.get(0);
                prevMarker = getMarker(hk, firstItem);
            }
            // Both markers are always written, so values from an earlier page are cleared when
            // they no longer apply.
            pageIterator.setMarker(marker);
            pageIterator.setPrevMarker(prevMarker);
        }
    }

    private <V> String getMarker(Object hk, V item) {
        // hasHashKey follows whether the listing was filtered by hash key, so markers from
        // queryItems and scanItems are told apart.
        return toMarker(getKeyAttributes(item), hk != null);
    }

    /**
     * A marker holds only the key attributes of an item, which page order is made of.
     */
    private Map<String, Object> getKeyAttributes(Object item) {
        // Attributes the item lacks go in as null values; the range key name is put even when it
        // is null, since HashMap accepts a null key.
        Map<String, Object> data = toMap(item);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(_hkName, data.get(_hkName));
        attributes.put(_rkName, data.get(_rkName));
        if(_otherKeyNames != null) {
            for(String otherKeyName : _otherKeyNames) {
                attributes.put(otherKeyName, data.get(otherKeyName));
            }
        }
        return attributes;
    }

    private Set<IndexKey> getKeys(IndexKey... keys) {
        // Like every key-based read, this is refused on a secondary index with
        // IllegalStateException.
        validateIndexType(IndexType.MAIN_INDEX);
        // As in getItems, no keys give an empty result without a statement that has no keys.
        if(keys.length == 0) return Collections.emptySet();

        List<Object> sqlParams = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        // The processor gets the same key list as the query, so it can match result rows against
        // the keys asked for.
        Collection<IndexKey> indexKeys = map(keys);
        QueryExpression queryExpression = PostgresIndexQuery.getKeys(indexKeys, _tableName, _hkName, _rkName);

        queryExpression.append(sql, sqlParams);

        return _dataSourceConnectionResultHandler
                                .withResult(getDataSource(),
                                            sql.toString(), 
                                            sqlParams, 
                                            _dataSourceConnectionResultProcessor :: getKeys,
                                            indexKeys);
    }

    private int deleteItems(QueryExpression filterExpression, IndexKey ... keys)
        throws RollbackException {
        // Checked before the key list, so on a secondary index even an empty delete fails with
        // IllegalStateException.
        validateIndexType(IndexType.MAIN_INDEX);

        if(null != keys && keys.length > 0){
            List<Object> sqlParams = new ArrayList<>();
            StringBuilder sql = new StringBuilder();

            // The filter, when present, is added to the key condition, so a row is deleted only if
            // it matches both.
            QueryExpression queryExpression = PostgresIndexQuery.deleteItems(map(keys), filterExpression, _tableName, _hkName, _rkName);
            queryExpression.append(sql, sqlParams);

            // Returns the affected row count; deleteItem depends on it to detect a filtered delete
            // that matched nothing.
            return _dataSourceConnectionResultHandler.executeUpdate(getDataSource(), sql.toString(), sqlParams);
        }
        else {
            throw new IllegalArgumentException("deleteItems requires at least one IndexKey to delete");
        }
    }
    
    private void putItems(boolean overwrite, T... items) {
        validateIndexType(IndexType.MAIN_INDEX);

        List<Map<String, Object>> data = new ArrayList<>();
        // Every item is converted and checked before any SQL runs, so one item without its keys
        // rejects the whole batch.
        for(T item : items) {
            Map<String, Object> datum = toMap(item);
            validateRequiredKeys(datum);
            data.add(datum);
        }
        // insertOnly is false here; only the update-miss path in updateItem sets it.
        putItems(overwrite, false, data);
    }

    private int putItems(boolean overwrite, boolean insertOnly, Collection<Map<String, Object>> data) {
        // As in getItems, no items give no statement, since an INSERT without rows is an error.
        if(data.isEmpty()) return 0;
        List<Object> sqlParams = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // All rows go into one statement with one parameter list, so a batch is written by a
        // single call.
        QueryExpression queryExpression = PostgresIndexQuery.putItems(data, overwrite, insertOnly, 
                                                                      _tableName, _hkName, _rkName);
        queryExpression.append(sql, sqlParams);

        return _dataSourceConnectionResultHandler.executeUpdate(
                                                    getDataSource(),
                                                    sql.toString(), sqlParams);
    }

    private <V> Map<IndexKey, V> getItems(
        Class<V> type, IndexKey ... keys) {
        validateIndexType(IndexType.MAIN_INDEX);

        if(null != keys && keys.length > 0) {
            List<Object> sqlParams = new ArrayList<>();
            StringBuilder sql = new StringBuilder();
            // Same as map(keys); the list is also passed to the processor to key the result map.
            Collection<IndexKey> indexKeys = Arrays.stream(keys).collect(Collectors.toList());
            QueryExpression queryExpression = PostgresIndexQuery.getItems(indexKeys, _tableName, _hkName, _rkName);

            queryExpression.append(sql, sqlParams);

            return _dataSourceConnectionResultHandler.
                withResult(getDataSource(),
                           sql.toString(), 
                           sqlParams, 
                           _dataSourceConnectionResultProcessor :: getItems,
                           indexKeys, _convertValue, type);
        }
        else {
            // Null or empty keys return an empty map without a database call or a connection.
            return Collections.emptyMap();
        }
    }

    private String toMarker(Map<String, Object> attributes, boolean hasHashKey) {
        return _convertMarker.toMarker(attributes, hasHashKey);
    }

    /**
     * synchronized so that concurrent first calls create the DataSource only once per instance.
     */
    private synchronized DataSource getDataSource() {
        if(null == _dataSource) {
            // Built from the credential provider and endpoint fixed at construction; it is not
            // rebuilt if those change.
            _dataSource = _persistenceDataSourceFactory.create(_credProvider, _endpoint);
        }
        return _dataSource;
    }

    private Map<String, Object> toMap(Object obj) {
        // A null object yields a null map, and callers that read keys from it fail with
        // NullPointerException.
        if(null == obj) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map) _convertValue.convertValue(obj, Map.class);
            return map;
        } catch(RuntimeException ex) {
            throw ex;
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The method's own type parameter hides the class's T, so any object that converts to a map is
     * accepted.
     */
    private <T> IndexKey getKey(T item) {
        Map<String, Object> data = toMap(item);
        IndexKey key = new IndexKey()
            .withHashKey(data.get(_hkName));
        if(_rkName != null) {
            key.withRangeKey(data.get(_rkName));
        }
        return key;
    }

    private Collection<IndexKey> map(IndexKey... keys) {
        return Arrays.stream(keys).collect(Collectors.toList());
    }

    private void validateRequiredKeys(Map<String, Object> map) {
        validateRequiredKeys(map.get(_hkName), map.get(_rkName));
    }

    /**
     * The range key is required only when the index has a range key name; a hash key is always
     * required.
     */
    private void validateRequiredKeys(Object hk, Object rk) {
        if(null == hk) {
            throw new IllegalArgumentException("Item missing hash key '"+_hkName+"'");
        }
        if(null != _rkName) {
            if(null == rk) {
                throw new IllegalArgumentException("Item missing range key '"+_rkName+"'");
            }
        }
    }
    private void validateIndexType(IndexType indexType) {
        // Passes when the stored type matches, or when the index name's presence agrees with the
        // requested type. For example, an index built with an index name is a global secondary
        // index, so a put fails here with a message naming MAIN_INDEX.
        boolean valid =
                _indexType.equals(indexType) ||
                (indexType.equals(IndexType.MAIN_INDEX) ?
                        _indexName == null :
                        _indexName != null);
        if(!valid) {
            throw new IllegalStateException(String.format("This operation can only be performed using an index of type %s", indexType.name()));
        }
    }
}
