package com.garberen.persistence;

/**
 * Collects the changes to one item; always() or when() applies them and returns the item as
 * returnAllNew() asks, else null.
 */
public interface UpdateItemBuilder<T>
{
    UpdateItemBuilder<T> returnAllNew();
    UpdateItemBuilder<T> set(String attrName, AttrType attrType, Object value);
    UpdateItemBuilder<T> setIfNotExists(String attrName, AttrType attrType, Object value);
    UpdateItemBuilder<T> remove(String attrName);
    UpdateItemBuilder<T> increment(String attrName, Number value);
    /**
     * toAttrName takes the value of fromAttrName, where that exists.
     */
    UpdateItemBuilder<T> copy(String toAttrName, String fromAttrName);
    UpdateItemBuilder<T> setAdd(String attrName, AttrType attrType, Object value);
    UpdateItemBuilder<T> listAdd(String attrName, AttrType attrType, Object value);
    UpdateItemBuilder<T> listRemove(String attrName, int index);
    UpdateItemBuilder<T> listSet(String attrName, int index, AttrType attrType, Object value);
    T always();
    T when(FilterCondFn filterCondFn);
}
