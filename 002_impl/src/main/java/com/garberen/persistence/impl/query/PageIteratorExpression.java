package com.garberen.persistence.impl.query;

import com.garberen.persistence.Attribute;
import com.garberen.persistence.IndexType;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionKeyBuilder;
import com.garberen.persistence.query.QueryExpression;

import java.util.ArrayList;
import java.util.List;

public class PageIteratorExpression {
    /**
     * Without a marker the expression is given back as it is, maybe null. Else it is joined with
     * AND to "after the marker" in page order: the hash key, the range key, then the other keys
     * the marker holds, compared as (k1 > v1) OR (k1 = v1 AND k2 > v2) ..., with < when the
     * iterator is not forward. The main index compares its key columns, other indexes attributes.
     */
    public static QueryExpression addPageIteratorExpr(
        PostgresPostgresFilterConditionBuilder conditionBuilder,
        PostgresPostgresFilterConditionKeyBuilder conditionKeyBuilder,
        QueryExpression expression,
        IndexType indexType,
        PageIterator pageIterator,
        Attribute[] markerAttributes,
        String hkName, String rkName) {
        if ( null == pageIterator || null == markerAttributes ) return expression;

        List<Attribute> keys = new ArrayList<>();
        for ( String name : new String[] {hkName, rkName} ) {
            for ( Attribute attribute : markerAttributes ) {
                if ( attribute.getName().equals(name) ) keys.add(attribute);
            }
        }
        for ( Attribute attribute : markerAttributes ) {
            if ( !keys.contains(attribute) ) keys.add(attribute);
        }

        boolean mainIndex = indexType.equals(IndexType.MAIN_INDEX);
        QueryExpression after = null;
        QueryExpression equal = null;
        for ( Attribute key : keys ) {
            String name = key.getName();
            Object value = key.getValue();
            QueryExpression beyond;
            if ( pageIterator.isForward() ) {
                beyond = mainIndex ? conditionKeyBuilder.keyGt(indexType, name, value)
                    : conditionBuilder.gt(name, value);
            } else {
                beyond = mainIndex ? conditionKeyBuilder.keyLt(indexType, name, value)
                    : conditionBuilder.lt(name, value);
            }
            if ( null != equal ) beyond = conditionBuilder.and(equal, beyond);
            after = (null == after) ? beyond : conditionBuilder.or(after, beyond);
            QueryExpression same = mainIndex ? conditionKeyBuilder.keyEq(indexType, name, value)
                : conditionBuilder.eq(name, value);
            equal = (null == equal) ? same : conditionBuilder.and(equal, same);
        }
        if ( null == after ) return expression;
        return (null == expression) ? after : conditionBuilder.and(expression, after);
    }
}
