/*
 * Reads and writes Setting items through three Index views of the same table: the base index and
 * two named indexes. Guice calls init to build the views, and every method needs them. Key lookups
 * and batches use _main, with keys made from bare ids. Lookups by user or by bytes go through
 * _user. Most of them walk pages and concatenate the results, but the two findByBuffer methods
 * issue a single query with no paging.
 */
package com.garberen.persistence.test.setting;

import com.garberen.persistence.Index;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.QueryItemsBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingDataAccessImpl implements SettingDataAccess {
    /**
     * Page size for every paging loop here.
     */
    private static final int PAGE_SIZE = 3;
    private ObjectMapper _om = new ObjectMapper();
    /**
     * Base index, keyed by id only.
     */
    private Index<Setting> _main;
    /**
     * View on USER_INDEX_NAME, with userId as the range key.
     */
    private Index<Setting> _user;
    /**
     * View on USER_KEY_INDEX_NAME, with key as the range key.
     */
    private Index<Setting> _key;

    @Inject
    protected void init(Index.Factory indexFactory) {
        // All three views share the table description and the default ObjectMapper converter; they
        // differ only in the index name passed in.
        _main = indexFactory.create(Setting.class)
            .withTableDescription(SettingDataAccessTable.getTableDescription())
            .withConvertValue(_om::convertValue)
            .build();
        _user = indexFactory.create(Setting.class)
            .withTableDescription(SettingDataAccessTable.getTableDescription(), SettingDataAccessTable.USER_INDEX_NAME)
            .withConvertValue(_om::convertValue)
            .build();
        _key = indexFactory.create(Setting.class)
            .withTableDescription(SettingDataAccessTable.getTableDescription(), SettingDataAccessTable.USER_KEY_INDEX_NAME)
            .withConvertValue(_om::convertValue)
            .build();
    }

    @Override
    public void insert(Setting setting) {
        // Insert uses putItemOrThrow, while update uses putItem and returns its result.
        _main.putItemOrThrow(setting);
    }

    @Override
    public Setting update(Setting setting) {
        return _main.putItem(setting);
    }

    @Override
    public void update(List<Setting> settings) {
        // An empty list passes an empty array.
        _main.putItems(settings.stream().toArray(Setting[]::new));
    }

    @Override
    public void remove(List<Long> ids) {
        List<IndexKey> keys = map(ids);
        // The list overload makes one hash-only key per id, and the array overload hands the keys
        // to deleteItems.
        _main.deleteItems(map(keys));
    }

    @Override
    public Setting retrieve(Long id) {
        return _main.getItem(id);
    }

    @Override
    public Collection<Setting> retrieve(Collection<Long> ids) {
        List<IndexKey> keys = map(ids);
        Map<IndexKey, Setting> result = _main.getItems(map(keys));
        return result.values();
    }

    @Override
    public boolean exists(Collection<Long> ids) {
        List<IndexKey> keys = map(ids);
        Set<IndexKey> result = _main.itemsExist(map(keys));
        // Returns true only if every requested id comes back; an empty collection returns true.
        return result.containsAll(keys);
    }

    @Override
    public int size() {
        int count = 0;
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            // Adds up the count for each page, so the total covers the whole base index.
            count += _main.countItems(paging);
        }
        return count;
    }

    @Override
    public List<Setting> list() {
        List<Setting> settings = new ArrayList<Setting>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            List<Setting> pagedItems = _main.scanItems(paging);
            settings.addAll(pagedItems);
        }
        return settings;
    }

    @Override
    public Setting findByUserId(Long userId) {
        List<Setting> settings = new ArrayList<Setting>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            List<Setting> pagedItems = _user.scanItems(paging);
            settings.addAll(pagedItems);
        }
        // Loads every item of the user index into memory before filtering, and returns the first
        // match or null. A null userId matches nothing, so the result is null, as long as the
        // stored userIds are non-null.
        return settings.stream().filter(setting -> setting.getUserId().equals(userId)).findFirst().orElse(null);
    }

    @Override
    public List<Setting> findByBuffer(Long id, ByteBuffer buffer) {
        // Passing null as the page means one query on the given id, keeping items whose masterKey
        // is at least buffer.
        return _user
            .queryItems(id, null)
            .filter(cond -> cond.ge("masterKey", buffer))
            .list();
    }

    @Override
    public List<Setting> findByBuffer(ByteBuffer buffer) {
        // The hash key is null as well. The filter needs masterKey to exist and to be at least
        // buffer.
        return _user
            .queryItems(null, null)
            .filter(cond -> cond.and(
                cond.ge("masterKey", buffer),
                cond.exists("masterKey")))
            .list();
    }

    @Override
    public List<Setting> findByData(byte[] data) {
        List<Setting> settings = new ArrayList<Setting>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            QueryItemsBuilder<Setting> query = _user.queryItems(null, paging);
            // Keeps items whose publicKey is at most data. The query passes no id, unlike the
            // overload that takes one.
            query.filter(cond -> cond.le("publicKey", data));
            List<Setting> pagedItems = query.list();
            settings.addAll(pagedItems);
        }
        return settings;
    }

    @Override
    public List<Setting> findByDataBeginsWith(byte[] data) {
        List<Setting> settings = new ArrayList<Setting>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            QueryItemsBuilder<Setting> query = _user.queryItems(null, paging);
            // Keeps items whose publicKey starts with the bytes in data.
            query.filter(cond -> cond.beginsWith("publicKey", data));
            List<Setting> pagedItems = query.list();
            settings.addAll(pagedItems);
        }
        return settings;
    }

    @Override
    public List<Setting> findByData(Long id, byte[] data) {
        List<Setting> settings = new ArrayList<Setting>();
        for(PageIterator paging : new PageIterator().pageSize(PAGE_SIZE)) {
            // Same as the single-argument findByData, but the query is limited to the given id.
            QueryItemsBuilder<Setting> query = _user.queryItems(id, paging);
            query.filter(cond -> cond.le("publicKey", data));
            List<Setting> pagedItems = query.list();
            settings.addAll(pagedItems);
        }
        return settings;
    }

    private IndexKey[] map(List<IndexKey> keys) {
        return keys.toArray(new IndexKey[keys.size()]);
    }

    private List<IndexKey> map(Collection<Long> ids) {
        List<IndexKey> keys = new ArrayList<IndexKey>();
        for (Long id : ids) {
            // Each key gets a hash key only, which matches the base index, since it has no range
            // key.
            keys.add(new IndexKey().withHashKey(id));
        }
        return keys;
    }
}
