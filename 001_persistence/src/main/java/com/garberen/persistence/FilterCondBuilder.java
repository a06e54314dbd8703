/*
 * Declares the operations a filter condition is built from. Leaf tests compare one attribute with
 * constants or check existence, membership, a range, a prefix or the value type, and and, or and
 * not join FilterCondExpr values. A FilterCondFn gets a builder and returns the QueryExpression it
 * made; PostgresUpdateItemBuilderImpl.when passes a PostgresPostgresFilterConditionBuilder.
 */
package com.garberen.persistence;

import com.garberen.persistence.query.QueryExpression;

import java.util.Collection;

/**
 * Conditions on the attributes of an item.
 */
public interface FilterCondBuilder
{
    QueryExpression and(FilterCondExpr a, FilterCondExpr b);
    QueryExpression or(FilterCondExpr a, FilterCondExpr b);
    QueryExpression not(FilterCondExpr a);
    <V> QueryExpression eq(String attrName, V constant);
    <V> QueryExpression lt(String attrName, V constant);
    <V> QueryExpression le(String attrName, V constant);
    <V> QueryExpression gt(String attrName, V constant);
    <V> QueryExpression ge(String attrName, V constant);
    QueryExpression exists(String attrName);
    <V> QueryExpression contains(String attrName, V constant);
    <V> QueryExpression in(String attrName, Collection<V> constants);
    <V> QueryExpression between(String attrName, V from, V to);
    /**
     * There are two prefix forms: a String prefix for text values and a byte array prefix for
     * binary values.
     */
    QueryExpression beginsWith(String attrName, String beginsWith);
    QueryExpression beginsWith(String attrName, byte[] beginsWith);
    QueryExpression isType(String attrName, AttrType attrType);
}
