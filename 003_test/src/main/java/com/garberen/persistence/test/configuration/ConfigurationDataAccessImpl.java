/*
 * Reads and writes Configuration items through a single Index built from
 * ConfigurationDataAccessTable's description. Guice creates the instance and then calls init, and
 * every method goes through _main. Batch methods turn a Multimap into a list of IndexKey and then
 * into an array. list and findByDescription walk pages and concatenate them. clear, seed and
 * update each chain changes onto one item and return what the builder yields; seed and update run
 * only under a condition on description.
 */
package com.garberen.persistence.test.configuration;

import com.garberen.persistence.FilterCondBuilder;
import com.garberen.persistence.Index;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.QueryItemsBuilder;
import com.garberen.persistence.UpdateItemBuilder;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import static com.garberen.persistence.AttrType.*;

@Singleton
public class ConfigurationDataAccessImpl implements ConfigurationDataAccess {
    /**
     * Handed to the index as its value converter, after init has configured it.
     */
    private ObjectMapper _om = new ObjectMapper();
    private static final int PAGE_SIZE = 3;
    private Index<Configuration> _main;

    /**
     * Does no setup itself, because Guice calls the injected init method only after construction;
     * until then _main is null.
     */
    @Inject
    protected ConfigurationDataAccessImpl()
    {
    }

    @Inject
    protected void init(Index.Factory indexFactory) {
        // Properties that Configuration lacks are ignored during conversion instead of causing an
        // exception.
        _om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null fields are left out when serializing.
        _om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        _main = indexFactory.create(Configuration.class)
            .withTableDescription(ConfigurationDataAccessTable.getTableDescription())
            .withConvertValue(_om::convertValue)
            .build();
    }

    @Override
    public void create(Configuration configuration) {
        _main.putItem(configuration);
    }

    @Override
    public void delete(Multimap<Long, BigDecimal> ids) {
        // The list overload builds the keys, and the array overload feeds deleteItems.
        List<IndexKey> keys = map(ids);
        _main.deleteItems(map(keys));
    }

    @Override
    public Configuration read(Long id, BigDecimal key) {
        return _main.getItem(id, key);
    }

    @Override
    public Collection<Configuration> read(Multimap<Long, BigDecimal> ids) {
        List<IndexKey> keys = map(ids);
        Map<IndexKey, Configuration> result = _main.getItems(map(keys));
        return result.values();
    }

    @Override
    public boolean exists(Multimap<Long, BigDecimal> ids) {
        List<IndexKey> keys = map(ids);
        Set<IndexKey> result = _main.itemsExist(map(keys));
        // Returns true only if every requested key comes back; an empty multimap gives an empty
        // list, which containsAll accepts, so the answer is true.
        return result.containsAll(keys);
    }

    @Override
    public List<Configuration> list() {
        List<Configuration> configurations = new ArrayList<Configuration>();
        // Each step is one scan request of PAGE_SIZE, and the pages are appended in the order they
        // arrive.
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            List<Configuration> pagedItems = _main.scanItems(paging);
            configurations.addAll(pagedItems);
        }
        return configurations;
    }

    @Override
    public List<Configuration> findByDescription(Long id, String description) {
        List<Configuration> items = new ArrayList<Configuration>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            QueryItemsBuilder<Configuration> query = _main.queryItems(id, paging);
            // Each page of the query on id keeps only items whose description starts with the
            // given text.
            query.filter((FilterCondBuilder cond) -> cond.beginsWith("description", description));
            items.addAll(query.list());
        }
        return items;
    }

    @Override
    public Configuration clear(Long id, BigDecimal key) {
        UpdateItemBuilder<Configuration> update = _main
                    .updateItem(id, key)
                    .returnAllNew()
                    .remove("priorVersion")
                    .remove("version")
                    .remove("timestamp")
                    .remove("fake")
                    .remove("data")
                    .remove("names")
                    .remove("values");
        // Applies the removals with no condition.
        return update.always();
    }

    @Override
    public Configuration seed(Long id, BigDecimal key, String data, Set<String> names, List<Long> values) {
        // Adds 100 to both version counters, stamps the current epoch milliseconds, and sets names
        // as a string set and values as a list.
        UpdateItemBuilder<Configuration> update = _main
                    .updateItem(id, key)
                    .returnAllNew()
                    .increment("priorVersion", 100)
                    .set("timestamp", NUM, System.currentTimeMillis())
                    .remove("another fake")
                    .set("data", STR, data)
                    .remove("fake")
                    .set("names", STR_SET, names)
                    .set("values", LIST, values)
                    .increment("version", 100);
        String description = "Description";
        // The item is changed only when description is a string containing the literal text
        // Description.
        return update.when((FilterCondBuilder cond) ->
                cond.and(
                    cond.isType("description", STR),
                    cond.contains("description", description)));
    }

    @Override
    public Configuration update(Long id, BigDecimal key, String data, Set<String> names, List<Long> values) {
        UpdateItemBuilder<Configuration> update = _main
                    .updateItem(id, key)
                    .returnAllNew()
                    .setIfNotExists("timestamp", NUM, System.currentTimeMillis())
                    .copy("priorVersion", "version")
                    .increment("version", 1)
                    .set("data", STR, data);
        // Each name and each value becomes its own setAdd or listAdd step. Empty collections add
        // no steps, and a null set or list throws NullPointerException here.
        names.forEach((name) -> update.setAdd("names", STR, name));
        values.forEach((value) -> update.listAdd("values", NUM, value));
        String description = "Description";
        return update.when((FilterCondBuilder cond) ->
            cond.and(
                cond.isType("description", STR),
                cond.contains("description", description)));
    }

    @Override
    public void listRemove(Long id, BigDecimal key, int index) {
        // Removes the element at index from values, with no condition and nothing returned.
        _main
            .updateItem(id, key)
            .listRemove("values", index)
            .always();
    }

    @Override
    public void listSet(Long id, BigDecimal key, Long value, int index) {
        _main
            .updateItem(id, key)
            .listSet("values", index, NUM, value)
            .always();
    }

    /**
     * The batch index calls take an array, so the list is copied into one of exactly its size.
     */
    private IndexKey[] map(List<IndexKey> keys) {
        return keys.toArray(new IndexKey[keys.size()]);
    }

    /**
     * Makes one key per entry, so an id mapped to two keys yields two IndexKeys that share the
     * hash key.
     */
    private List<IndexKey> map(Multimap<Long, BigDecimal> ids) {
        List<IndexKey> keys = new ArrayList<IndexKey>();
        for (Map.Entry<Long, BigDecimal> idEntry : ids.entries()) {
            keys.add(new IndexKey().withHashKey(idEntry.getKey()).withRangeKey(idEntry.getValue()));
        }
        return keys;
    }
}
