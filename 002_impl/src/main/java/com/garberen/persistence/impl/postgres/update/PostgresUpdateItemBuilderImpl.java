/*
 * Implements UpdateItemBuilder for PostgreSQL. The change methods only record changes, and nothing
 * reaches the database until always() or when() passes the key, the item class, the return choice,
 * the default item and the list of updates to the UpdateItem callback. Each change's SQL computes
 * the data column from its current value, and its ? placeholders are filled from its parameter
 * list in order. when() also builds a filter condition with a new
 * PostgresPostgresFilterConditionBuilder.
 */
package com.garberen.persistence.impl.postgres.update;

import com.garberen.persistence.AttrType;
import com.garberen.persistence.ConvertValue;
import com.garberen.persistence.FilterCondFn;
import com.garberen.persistence.UpdateItemBuilder;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.utility.PostgresDataSelector;
import com.garberen.persistence.impl.utility.IndexConverter;
import com.garberen.persistence.postgres.update.PostgresUpdateItemBuilder;
import com.garberen.persistence.query.QueryBuilder;
import com.garberen.persistence.update.UpdateReturnValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call adds one QueryBuilder, the new value of the data column, and applies the same change
 * to the default item, which is what the calls make of nothing: the item inserted when no row was
 * updated. Values go in as JSON parameters.
 */
public class PostgresUpdateItemBuilderImpl<T>
    implements UpdateItemBuilder<T> {
    private static final String DATA = PostgresDataSelector.getDataColumn();
    /**
     * A placeholder followed by PostgresDataSelector's type indicator, which each value sent as
     * JSON text fills.
     */
    private static final String JSON = "?" + PostgresDataSelector.getTypeIndicator();
    /**
     * Reads one attribute as jsonb. Its placeholder takes the attribute name, so each use of
     * ATTRIBUTE adds one name to its parameter list.
     */
    private static final String ATTRIBUTE = DATA + " -> ?::text";
    // The attribute, or an empty array where it is absent.
    private static final String LIST = "COALESCE(" + ATTRIBUTE + ", '[]'::jsonb)";

    private Object _hk;
    private Object _rk;
    private Class<T> _clazz;
    private PostgresUpdateItemBuilder.UpdateItem _updateItem;
    /**
     * Null is returned unless returnAllNew is called.
     */
    private UpdateReturnValue _returnValue = UpdateReturnValue.RETURN_NULL;
    /**
     * Insertion-ordered, so the default item keeps its attributes in the order the changes first
     * named them.
     */
    private Map<String, Object> _defaultJson = new LinkedHashMap<>();
    private List<QueryBuilder> _updates = new ArrayList<>();

    public PostgresUpdateItemBuilderImpl(Object hk, Object rk, Class<T> clazz,
                                         PostgresUpdateItemBuilder.UpdateItem updateItem,
                                         ConvertValue convertValue) {
        _hk         = hk;
        _rk         = rk;
        _clazz      = clazz;
        _updateItem = updateItem;
    }

    @Override
    public UpdateItemBuilder<T> returnAllNew() {
        _returnValue = UpdateReturnValue.RETURN_ALL_NEW;
        return this;
    }

    @Override
    public UpdateItemBuilder<T> set(String attrName, AttrType attrType, Object value) {
        _defaultJson.put(attrName, value);
        // The parameters are, in placeholder order, the name for setAttribute's path and then the
        // value as JSON text.
        return update(setAttribute(JSON), Arrays.asList(attrName, IndexConverter.toJson(value)),
                      null, null);
    }

    @Override
    public UpdateItemBuilder<T> setIfNotExists(String attrName, AttrType attrType, Object value) {
        _defaultJson.putIfAbsent(attrName, value);
        // The conditional holds only where the row lacks the attribute, and putIfAbsent applies
        // the same rule to the default item.
        return update(setAttribute(JSON), Arrays.asList(attrName, IndexConverter.toJson(value)),
                      "(" + ATTRIBUTE + ") IS NULL", Arrays.asList(attrName));
    }

    @Override
    public UpdateItemBuilder<T> remove(String attrName) {
        _defaultJson.remove(attrName);
        return update(DATA + " - ?::text", Arrays.asList(attrName), null, null);
    }

    @Override
    public UpdateItemBuilder<T> increment(String attrName, Number value) {
        // In the default item, a missing attribute takes value unchanged and an existing one is
        // summed via BigDecimal, so 2 incremented by 3 gives 5.
        _defaultJson.merge(attrName, value, (a, b) ->
            new BigDecimal(a.toString()).add(new BigDecimal(b.toString())));
        // The name appears twice in the parameters, once for the path and once for the ->> read. A
        // missing attribute counts as 0, and a text value that is not numeric fails the numeric
        // cast.
        return update(setAttribute("to_jsonb(COALESCE((" + DATA + " ->> ?::text)::numeric, 0) + ?::numeric)"),
                      Arrays.asList(attrName, attrName, value), null, null);
    }

    @Override
    public UpdateItemBuilder<T> copy(String toAttrName, String fromAttrName) {
        // The default item copies only a value it already holds, which matches the IS NOT NULL
        // conditional applied to the row.
        if ( _defaultJson.containsKey(fromAttrName) ) {
            _defaultJson.put(toAttrName, _defaultJson.get(fromAttrName));
        }
        return update(setAttribute(ATTRIBUTE), Arrays.asList(toAttrName, fromAttrName),
                      "(" + ATTRIBUTE + ") IS NOT NULL", Arrays.asList(fromAttrName));
    }

    @Override
    public UpdateItemBuilder<T> setAdd(String attrName, AttrType attrType, Object value) {
        // defaultList stores a new list under the name, so the attribute becomes a list in the
        // default item even when it held something else.
        List<Object> list = defaultList(attrName);
        if ( !list.contains(value) ) list.add(value);
        String element = IndexConverter.toJson(Collections.singletonList(value));
        // The value is wrapped in a one-element array, so that || appends it and @> tests whether
        // it is already there. Example: ["a"] plus "b" gives ["a","b"], while adding "a" again
        // fails the conditional. The name is passed twice because setAttribute's path and LIST
        // each read it.
        return update(setAttribute(LIST + " || " + JSON),
                      Arrays.asList(attrName, attrName, element),
                      "NOT " + LIST + " @> " + JSON, Arrays.asList(attrName, element));
    }

    @Override
    public UpdateItemBuilder<T> listAdd(String attrName, AttrType attrType, Object value) {
        defaultList(attrName).add(value);
        String element = IndexConverter.toJson(Collections.singletonList(value));
        return update(setAttribute(LIST + " || " + JSON),
                      Arrays.asList(attrName, attrName, element), null, null);
    }

    @Override
    public UpdateItemBuilder<T> listRemove(String attrName, int index) {
        Object list = _defaultJson.get(attrName);
        // The default list loses the element only when the index falls inside it. In the SQL, #-
        // removes the array element at the given path, with the index passed as text.
        if ( list instanceof List && index < ((List) list).size() ) ((List) list).remove(index);
        return update(DATA + " #- ARRAY[?::text, ?::text]",
                      Arrays.asList(attrName, String.valueOf(index)), null, null);
    }

    @Override
    public UpdateItemBuilder<T> listSet(String attrName, int index, AttrType attrType, Object value) {
        Object list = _defaultJson.get(attrName);
        // The default item changes only when the index is within its current list, and a missing
        // or shorter list is left alone.
        if ( list instanceof List && index < ((List) list).size() ) ((List) list).set(index, value);
        return update("jsonb_set(" + DATA + ", ARRAY[?::text, ?::text], " + JSON + ")",
                      Arrays.asList(attrName, String.valueOf(index), IndexConverter.toJson(value)),
                      null, null);
    }

    @Override
    public T always() {
        return _updateItem.updateItem(_hk, _rk, _clazz, _returnValue, _defaultJson, _updates, null);
    }

    @Override
    public T when(FilterCondFn filterCondFn) {
        // The filter is built only now, after every change was recorded, and each call uses a new
        // condition builder.
        return _updateItem.updateItem(_hk, _rk, _clazz, _returnValue, _defaultJson, _updates,
                                      filterCondFn.run(new PostgresPostgresFilterConditionBuilder()));
    }

    private UpdateItemBuilder<T> update(String sql, List<Object> sqlParams,
                                        String conditional, List<Object> conditionalParams) {
        _updates.add(new QueryBuilder(sql, sqlParams, conditional, conditionalParams));
        return this;
    }

    /**
     * The data column with the attribute named by the first parameter set to valueSql.
     */
    private static String setAttribute(String valueSql) {
        // The first ? is the attribute name in the path, so in every parameter list that uses
        // setAttribute the name comes first and valueSql's own parameters follow.
        return "jsonb_set(" + DATA + ", ARRAY[?::text], " + valueSql + ")";
    }

    /**
     * The default item's array under attrName, as a list it may change; one not there yet starts
     * empty.
     */
    private List<Object> defaultList(String attrName) {
        // The values are copied into a new ArrayList, so a list that the caller gave to set is not
        // changed by later adds; a value that is not a collection is replaced by an empty list.
        Object value = _defaultJson.get(attrName);
        List<Object> list = new ArrayList<>();
        if ( value instanceof Collection ) list.addAll((Collection<?>) value);
        _defaultJson.put(attrName, list);
        return list;
    }
}
