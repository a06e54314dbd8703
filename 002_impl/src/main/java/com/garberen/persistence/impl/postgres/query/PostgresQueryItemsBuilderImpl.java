/*
 * Gathers the hash-key, range-key and filter conditions for a query on one index and hands them,
 * combined, to the count or list callback supplied at construction. The hash condition is fixed in
 * the constructor; each range method replaces the single range condition, so only the last range
 * call counts, and filter likewise replaces the filter. On the main index range conditions come
 * from the key builder, on other indexes from the general filter builder. getExpr combines the
 * parts each time count or list runs, so builder calls made after one run affect the next.
 */
package com.garberen.persistence.impl.postgres.query;

import com.garberen.persistence.FilterCondFn;
import com.garberen.persistence.IndexType;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.QueryItemsBuilder;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionKeyBuilder;
import com.garberen.persistence.postgres.query.PostgresQueryItemsBuilder;
import com.garberen.persistence.query.QueryExpression;

import java.util.Collection;
import java.util.List;

public class PostgresQueryItemsBuilderImpl<T>
    implements PostgresQueryItemsBuilder<T> {
    /**
     * One instance of each builder is shared by all conditions made here, including those the
     * filter function builds.
     */
    private PostgresPostgresFilterConditionBuilder _condBuilder =
        new PostgresPostgresFilterConditionBuilder();
    private PostgresPostgresFilterConditionKeyBuilder _conditionKeyBuilder =
        new PostgresPostgresFilterConditionKeyBuilder();

    private QueryExpression _hashExpr;
    private QueryExpression _rangeExpr;
    private QueryExpression _filterExpr;

    private Object _hk;
    private String _rkName;
    private PageIterator _iter;
    private CountItems _countItems;
    private ListItems _listItems;
    private Class<T> _clazz;
    private IndexType _indexType;

    public PostgresQueryItemsBuilderImpl(String hashKeyName,
                                         Object hashKey,
                                         String rangeKeyName,
                                         IndexType indexType,
                                         PageIterator iter,
                                         CountItems countItems,
                                         ListItems listItems,
                                         Class<T> clazz) {
        // A null hash key leaves no hash condition, so the query then rests on the range and
        // filter parts alone.
        if ( hashKey != null ) {
            _hashExpr = _conditionKeyBuilder.keyEq(indexType, hashKeyName, hashKey);
        }
        _hk         = hashKey;
        _rkName     = rangeKeyName;
        _iter       = iter;
        _countItems = countItems;
        _listItems  = listItems;
        _clazz      = clazz;
        _indexType  = indexType;
    }

    /**
     * On the main index the key-condition builder is used with the index type; on other indexes
     * the range key is treated as an ordinary attribute through the filter builder. The other
     * comparison methods follow this same split.
     */
    @Override
    public <V> QueryItemsBuilder<T> eq(V value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyEq(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.eq(_rkName, value);
        }
        return this;
    }

    @Override
    public <V> QueryItemsBuilder<T> lt(V value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyLt(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.lt(_rkName, value);
        }
        return this;
    }

    @Override
    public <V> QueryItemsBuilder<T> le(V value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyLe(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.le(_rkName, value);
        }
        return this;
    }

    @Override
    public <V> QueryItemsBuilder<T> gt(V value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyGt(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.gt(_rkName, value);
        }
        return this;
    }

    @Override
    public <V> QueryItemsBuilder<T> ge(V value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyGe(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.ge(_rkName, value);
        }
        return this;
    }

    @Override
    public <V> QueryItemsBuilder<T> between(V value1, V value2) {

        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyBetween(_indexType, _rkName, value1, value2);
        }
        else {
            _rangeExpr = _condBuilder.between(_rkName, value1, value2);
        }
        return this;
    }

    @Override
    public QueryItemsBuilder<T> beginsWith(String value) {
        if(_indexType.equals(IndexType.MAIN_INDEX) ) {
            _rangeExpr = _conditionKeyBuilder.keyBeginsWith(_indexType, _rkName, value);
        }
        else {
            _rangeExpr = _condBuilder.beginsWith(_rkName, value);
        }
        return this;
    }

    @Override
    public QueryItemsBuilder<T> filter(FilterCondFn filterCondFn) {
        // A null filter function leaves any earlier filter in place instead of clearing it.
        if ( null == filterCondFn ) return this;
        // The function receives the shared condition builder and its returned expression replaces
        // any earlier filter.
        _filterExpr = filterCondFn.run(_condBuilder);
        return this;
    }

    @Override
    public int count() {
        // The raw hash key is passed alongside the combined expression and the iterator.
        return _countItems.countItems(_hk, getExpr(), _iter);
    }

    @Override
    public List<T> list(Collection<String> attrNames) {
        // Falls back to the item class given at construction as the result type.
        return list(attrNames, _clazz);
    }

    @Override
    public <V> List<V> list(Collection<String> attrNames, Class<V> type) {
        return _listItems.listItems(_hk, getExpr(), type, _iter);
    }

    /**
     * Joins the present parts with AND in the order hash, range, filter: hash and filter alone
     * give "hash AND filter", range alone gives just the range condition, and no parts at all give
     * null.
     */
    private QueryExpression getExpr() {
        QueryExpression expr;

        if ( _hashExpr != null ) {
            expr = _hashExpr;
            if ( null != _rangeExpr ) {
                expr = _condBuilder.and(expr, _rangeExpr);
            }
        } else {
            expr = _rangeExpr;
        }
        if ( expr != null ) {
            if ( null != _filterExpr ) {
                expr = _condBuilder.and(expr, _filterExpr);
            }
        } else {
            // With neither key condition set, the filter, possibly null, becomes the whole
            // expression.
            expr = _filterExpr;
        }
        return expr;
    }
}
