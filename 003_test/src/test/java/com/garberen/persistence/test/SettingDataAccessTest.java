/*
 * Tests SettingDataAccess against the database that TestDatabase wires up, starting each test from
 * emptied tables. Fixtures come from setting(id), which derives every field from the id, so
 * orderings and byte comparisons can be predicted. The tests cover insert and retrieve, update as
 * an upsert, exists and remove, refused writes, counting and listing seven rows, lookup through
 * the user index, and byte-based filters.
 */
package com.garberen.persistence.test;

import com.garberen.persistence.test.setting.Setting;
import com.garberen.persistence.test.setting.SettingDataAccess;
import com.garberen.persistence.test.setting.SettingDataAccessTable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityExistsException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SettingDataAccessTest {
    private SettingDataAccess _settings;

    @Before
    public void setUp() throws Exception {
        // Clearing before each test keeps ids 1 to 7 free; otherwise a repeated insert would throw
        // EntityExistsException.
        TestDatabase.clear();
        _settings = TestDatabase.injector().getInstance(SettingDataAccess.class);
    }

    /**
     * Setting id has userId 100 + id; publicKey and masterKey sort as their ids do, also as
     * Base64 text.
     */
    private static Setting setting(long id) {
        Setting setting = new Setting();
        setting.setId(id);
        setting.setUserId(100 + id);
        setting.setKey(id);
        setting.setPublicKey(publicKey(id));
        setting.setMasterKey(masterKey(id));
        return setting;
    }

    private static byte[] publicKey(long id) {
        // The first byte is the id, so for ids 1 to 7 the arrays order by id; for example,
        // publicKey(4) is {4,2,3,4,5,6}.
        return new byte[] {(byte) id, 2, 3, 4, 5, 6};
    }

    private static ByteBuffer masterKey(long id) {
        // For ids 5, 6 and 7 this gives {9,5}, {9,6} and {9,7}, which sort as their ids do.
        return ByteBuffer.wrap(new byte[] {9, (byte) id});
    }

    private void insertSeven() {
        for ( long id = 1; id <= 7; id++ ) {
            _settings.insert(setting(id));
        }
    }

    private static List<Long> ids(List<Setting> settings) {
        return settings.stream().map(Setting::getId).collect(Collectors.toList());
    }

    @Test
    public void insertThenRetrieve() {
        _settings.insert(setting(1));
        Setting read = _settings.retrieve(1L);
        assertEquals(Long.valueOf(101), read.getUserId());
        assertArrayEquals(publicKey(1), read.getPublicKey());
        assertEquals(masterKey(1), read.getMasterKey());
        assertNull(_settings.retrieve(2L));
    }

    @Test
    public void updateReturnsTheItemItReplaced() {
        // Updating an absent id returns null but still stores the item, since the next update
        // returns userId 101.
        assertNull(_settings.update(setting(1)));
        Setting changed = setting(1);
        changed.setUserId(999L);
        assertEquals(Long.valueOf(101), _settings.update(changed).getUserId());
        assertEquals(Long.valueOf(999), _settings.retrieve(1L).getUserId());
    }

    @Test
    public void updateManyUpserts() {
        // An empty list must be accepted without error.
        _settings.update(Arrays.asList());
        _settings.insert(setting(1));
        Setting changed = setting(1);
        changed.setUserId(999L);
        _settings.update(Arrays.asList(changed, setting(2)));
        assertEquals(Long.valueOf(999), _settings.retrieve(1L).getUserId());
        // Ids 1 and 2 exist and 3 does not, so the missing id is left out and the result has two
        // items.
        assertEquals(2, _settings.retrieve(Arrays.asList(1L, 2L, 3L)).size());
    }

    @Test
    public void existsAndRemove() {
        _settings.insert(setting(1));
        _settings.insert(setting(2));
        assertTrue(_settings.exists(Arrays.asList(1L, 2L)));
        assertFalse(_settings.exists(Arrays.asList(1L, 3L)));
        // exists on an empty list holds vacuously.
        assertTrue(_settings.exists(Arrays.asList()));
        _settings.remove(Arrays.asList(1L));
        assertFalse(_settings.exists(Arrays.asList(1L)));
        assertTrue(_settings.exists(Arrays.asList(2L)));
    }

    @Test(expected = EntityExistsException.class)
    public void insertOfAnExistingIdThrows() {
        _settings.insert(setting(1));
        // Unlike update, insert does not overwrite an existing id.
        _settings.insert(setting(1));
    }

    @Test(expected = IllegalArgumentException.class)
    public void itemWithoutHashKeyIsRefused() {
        Setting setting = setting(1);
        setting.setId(null);
        _settings.insert(setting);
    }

    @Test(expected = IllegalStateException.class)
    public void writeThroughSecondaryIndexIsRefused() throws Exception {
        // The index is built as the data access classes build theirs, but it is named for the user
        // index, and writing through it throws IllegalStateException.
        TestDatabase.index(Setting.class, SettingDataAccessTable.getTableDescription(),
                           SettingDataAccessTable.USER_INDEX_NAME)
            .putItem(setting(1));
    }

    @Test
    public void sizeCountsAcrossPages() {
        insertSeven();
        assertEquals(7, _settings.size());
    }

    @Test
    public void listScansAcrossPagesInIdOrder() {
        insertSeven();
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L), ids(_settings.list()));
    }

    @Test
    public void findByUserIdScansTheSecondaryIndex() {
        insertSeven();
        assertEquals(Long.valueOf(3), _settings.findByUserId(103L).getId());
        assertNull(_settings.findByUserId(999L));
    }

    @Test
    public void findByBufferAndDataCompareStoredBytes() {
        insertSeven();
        // Stored master keys {9,5}, {9,6} and {9,7} match masterKey(5), while {9,4} and lower do
        // not.
        assertEquals(Arrays.asList(5L, 6L, 7L), ids(_settings.findByBuffer(masterKey(5))));
        // Adding an id narrows the match to that item; id 4's key {9,4} fails the comparison, so
        // the next call returns nothing.
        assertEquals(Arrays.asList(5L), ids(_settings.findByBuffer(5L, masterKey(5))));
        assertEquals(Arrays.asList(), ids(_settings.findByBuffer(4L, masterKey(5))));
        // Public keys starting with 1 to 4 match publicKey(4), and those starting with 5 to 7 do
        // not.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(_settings.findByData(publicKey(4))));
        assertEquals(Arrays.asList(2L), ids(_settings.findByData(2L, publicKey(4))));
        // Id 5's key starts with 5, so it fails against publicKey(4).
        assertEquals(Arrays.asList(), ids(_settings.findByData(5L, publicKey(4))));
    }

    @Test
    public void findByDataBeginsWithMatchesAPrefix() {
        insertSeven();
        // Only id 3's public key {3,2,3,4,5,6} starts with {3,2,3}.
        assertEquals(Arrays.asList(3L), ids(_settings.findByDataBeginsWith(new byte[] {3, 2, 3})));
    }
}
