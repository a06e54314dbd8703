/*
 * Exercises the generic Index API against a live database. setUp fills the configuration table
 * with seven items, and most assertions compare their id/key strings. Some tests bypass Index:
 * they build delete SQL with PostgresIndexQuery, or create their own table. Secondary-index tests
 * write settings through the main index and read them back through the user index.
 */
package com.garberen.persistence.test;

import com.garberen.persistence.AttrType;
import com.garberen.persistence.Index;
import com.garberen.persistence.IndexKey;
import com.garberen.persistence.PageIterator;
import com.garberen.persistence.TableDescription;
import com.garberen.persistence.datasource.PersistenceDataSource;
import com.garberen.persistence.impl.datasource.DataSourceConnectionHandler;
import com.garberen.persistence.impl.postgres.filter.PostgresPostgresFilterConditionBuilder;
import com.garberen.persistence.impl.postgres.index.PostgresIndexQuery;
import com.garberen.persistence.test.configuration.Configuration;
import com.garberen.persistence.test.configuration.ConfigurationDataAccessTable;
import com.garberen.persistence.test.setting.Setting;
import com.garberen.persistence.test.setting.SettingDataAccessTable;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.RollbackException;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class IndexTest {
    /**
     * Rebuilt in every setUp after the database is cleared, so no test sees another's writes.
     */
    private Index<Configuration> _main;

    /**
     * Configurations (1, 1) to (1, 5) with descriptions "Desc 1" to "Desc 5" and version = key,
     * then (2, 1) and (2, 2).
     */
    @Before
    public void setUp() throws Exception {
        TestDatabase.clear();
        // A null index name selects the table's main index.
        _main = TestDatabase.index(Configuration.class, ConfigurationDataAccessTable.getTableDescription(), null);
        List<Configuration> items = new ArrayList<>();
        for ( long[] ids : new long[][] {{1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {2, 1}, {2, 2}} ) {
            Configuration configuration = new Configuration();
            configuration.setId(ids[0]);
            configuration.setKey(BigDecimal.valueOf(ids[1]));
            // Id 2 items carry a quote character in "Other's", which the contains test at the end
            // relies on.
            configuration.setDescription(ids[0] == 1 ? "Desc " + ids[1] : "Other's");
            // Version equals the key, so version filters can be checked against the listed keys.
            configuration.setVersion(ids[1]);
            configuration.setNames(Arrays.asList("n" + ids[1]).stream().collect(Collectors.toSet()));
            items.add(configuration);
        }
        _main.putItems(items.toArray(new Configuration[items.size()]));
    }

    private static List<String> keys(List<Configuration> items) {
        // BigDecimal.valueOf(3) prints as "3", giving strings such as "1/3".
        return items.stream().map(item -> item.getId() + "/" + item.getKey()).collect(Collectors.toList());
    }

    private static BigDecimal key(long key) {
        return BigDecimal.valueOf(key);
    }

    private static DataSource dataSource() throws Exception {
        return TestDatabase.injector().getInstance(PersistenceDataSource.Factory.class)
            .create(Example.credProvider(), Example.endpoint());
    }

    /**
     * Settings with the ids from first to last and userId 100 + id, written through the main
     * index; gives their user-index.
     */
    private static Index<Setting> userIndexOfSettings(long first, long last) throws Exception {
        // Only id and userId are set; the user index then reads these same rows.
        Index<Setting> main = TestDatabase.index(Setting.class, SettingDataAccessTable.getTableDescription(), null);
        for ( long id = first; id <= last; id++ ) {
            Setting setting = new Setting();
            setting.setId(id);
            setting.setUserId(100 + id);
            main.putItem(setting);
        }
        // USER_INDEX_NAME picks the secondary index over the same table description.
        return TestDatabase.index(Setting.class, SettingDataAccessTable.getTableDescription(),
                                  SettingDataAccessTable.USER_INDEX_NAME);
    }

    @Test
    public void deleteItemWithACondition() {
        try {
            // Item (1, 1) has description "Desc 1", so this condition fails. The delete throws
            // RollbackException and the row stays.
            _main.deleteItem(1L, key(1), cond -> cond.eq("description", "Desc 2"));
            fail("a condition that holds for no row must throw");
        } catch (RollbackException expected) {
        }
        assertNotNull(_main.getItem(1L, key(1)));
        _main.deleteItem(1L, key(1), cond -> cond.eq("description", "Desc 1"));
        assertNull(_main.getItem(1L, key(1)));
    }

    @Test
    public void deleteOfSeveralKeysWithAConditionGuardsEveryKey() throws Exception {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder();
        // One delete for (1, 2) and (1, 3) under a single condition. Only (1, 3) has "Desc 3", so
        // one row goes and (1, 2) remains: the condition is checked for each key.
        PostgresIndexQuery.deleteItems(Arrays.asList(new IndexKey().withHashKey(1L).withRangeKey(key(2)),
                                                     new IndexKey().withHashKey(1L).withRangeKey(key(3))),
                                       new PostgresPostgresFilterConditionBuilder().eq("description", "Desc 3"),
                                       "configuration", "id", "key").append(sql, params);
        assertEquals(1, new DataSourceConnectionHandler().executeUpdate(dataSource(), sql.toString(), params));
        assertNotNull(_main.getItem(1L, key(2)));
    }

    @Test
    public void queryRangeConditionsOnTheMainIndex() {
        // Range conditions on the key under hash 1: lt excludes 3, le includes it, and between 2
        // and 4 includes both ends.
        assertEquals(Arrays.asList("1/3"), keys(_main.queryItems(1L, null).eq(key(3)).list()));
        assertEquals(Arrays.asList("1/1", "1/2"), keys(_main.queryItems(1L, null).lt(key(3)).list()));
        assertEquals(Arrays.asList("1/1", "1/2", "1/3"), keys(_main.queryItems(1L, null).le(key(3)).list()));
        assertEquals(Arrays.asList("1/4", "1/5"), keys(_main.queryItems(1L, null).gt(key(3)).list()));
        assertEquals(Arrays.asList("1/3", "1/4", "1/5"), keys(_main.queryItems(1L, null).ge(key(3)).list()));
        assertEquals(Arrays.asList("1/2", "1/3", "1/4"),
                     keys(_main.queryItems(1L, null).between(key(2), key(4)).list()));
        assertEquals(2, _main.queryItems(2L, null).count());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void beginsWithOnAStringRangeKeyMatchesPercentAndUnderscoreAsThemselves() throws Exception {
        try ( Connection conn = dataSource().getConnection(); Statement statement = conn.createStatement() ) {
            // IF NOT EXISTS keeps a table from an earlier run, so the DELETE empties it first.
            statement.execute("CREATE TABLE IF NOT EXISTS word (id NUMERIC NOT NULL, name TEXT NOT NULL,"
                              + " data JSONB NOT NULL, PRIMARY KEY (id, name)); DELETE FROM word");
        }
        // A raw Map serves as the item class, with a text range key on "name".
        Index<Map> words = TestDatabase.index(Map.class, TableDescription.builder().tableName("word")
            .index(idx -> idx.hashKey("id", AttrType.NUM).rangeKey("name", AttrType.STR).build()).build(), null);
        for ( String name : new String[] {"a_b", "axb", "5%", "50"} ) {
            Map<String, Object> word = new HashMap<>();
            word.put("id", 1);
            word.put("name", name);
            words.putItem(word);
        }
        // "a_" matches "a_b" but not "axb", and "5%" matches itself but not "50". The underscore
        // and percent sign are compared literally.
        assertEquals(1, words.queryItems(1, null).beginsWith("a_").count());
        assertEquals(1, words.queryItems(1, null).beginsWith("5%").count());
    }

    @Test
    public void queryOnASecondaryIndexComparesAttributes() throws Exception {
        Index<Setting> user = userIndexOfSettings(1, 4);
        // Under hash 3, 103 finds setting 3, whose userId is 103, and 104 finds nothing.
        assertEquals(1, user.queryItems(3L, null).eq(103L).list().size());
        assertEquals(0, user.queryItems(3L, null).eq(104L).list().size());
        assertEquals(Arrays.asList(2L, 3L), user.queryItems(null, null).between(102L, 103L).list()
                     .stream().map(Setting::getId).collect(Collectors.toList()));
        // Four settings exceed 100, but with a page size of 3 the count stops at the first page,
        // giving 3.
        assertEquals(3, user.queryItems(null, new PageIterator().pageSize(3)).gt(100L).count());
    }

    @Test
    public void filterConditionsOnAttributes() {
        // Only versions 2 and 3 lie strictly between 1 and 4.
        assertEquals(Arrays.asList("1/2", "1/3"), keys(_main.queryItems(1L, null)
            .filter(c -> c.and(c.gt("version", 1), c.lt("version", 4))).list()));
        assertEquals(Arrays.asList("1/1", "1/5"), keys(_main.queryItems(1L, null)
            .filter(c -> c.or(c.le("version", 1), c.ge("version", 5))).list()));
        assertEquals(Arrays.asList("1/2", "1/3", "1/4"), keys(_main.queryItems(1L, null)
            .filter(c -> c.not(c.or(c.eq("description", "Desc 1"), c.eq("description", "Desc 5")))).list()));
        assertEquals(Arrays.asList("1/1", "1/4"), keys(_main.queryItems(1L, null)
            .filter(c -> c.in("description", Arrays.asList("Desc 1", "Desc 4"))).list()));
        // The constants are numbers, so the attribute is cast to numeric before comparison, as
        // PostgresDataSelector does for a Number.
        assertEquals(Arrays.asList("1/2", "1/4"), keys(_main.queryItems(1L, null)
            .filter(c -> c.in("version", Arrays.asList(2, 4))).list()));
        // An empty list matches nothing rather than failing.
        assertEquals(0, _main.queryItems(1L, null).filter(c -> c.in("description", Collections.emptyList())).count());
        assertEquals(Arrays.asList("1/4"), keys(_main.queryItems(1L, null)
            .filter(c -> c.between("version", 4, 4)).list()));
        assertEquals(Arrays.asList("2/1", "2/2"), keys(_main.queryItems(null, null)
            .filter(c -> c.contains("description", "er's")).list()));
        assertEquals(5, _main.queryItems(1L, null).filter(c -> c.beginsWith("description", "Desc")).count());
        // Read as a wildcard, "Desc_" would match all five. It matches none, and no description
        // contains a literal underscore either.
        assertEquals(0, _main.queryItems(1L, null).filter(c -> c.beginsWith("description", "Desc_")).count());
        assertEquals(0, _main.queryItems(null, null).filter(c -> c.contains("description", "_")).count());
        // Every item got a one-element names set, and STR_SET maps to jsonb_typeof "array".
        assertEquals(7, _main.queryItems(null, null)
            .filter(c -> c.and(c.exists("names"), c.isType("names", AttrType.STR_SET))).count());
        // data is never set on these items, and exists finds none of them.
        assertEquals(0, _main.queryItems(null, null).filter(c -> c.exists("data")).count());
        // version holds numbers, so a string type check matches nothing.
        assertEquals(0, _main.queryItems(null, null).filter(c -> c.isType("version", AttrType.STR)).count());
    }

    @Test
    public void backwardPagingServesReverseKeyOrder() {
        List<Configuration> items = new ArrayList<>();
        List<String> prevMarkers = new ArrayList<>();
        // Seven items at three per page, going backward, give pages of 3, 3 and 1 in descending
        // key order. There is no previous marker on the first page, but there is one on the
        // second.
        for ( PageIterator paging : new PageIterator().pageSize(3).forward(false) ) {
            items.addAll(_main.scanItems(paging));
            prevMarkers.add(paging.getPrevMarker());
        }
        assertEquals(Arrays.asList("2/2", "2/1", "1/5", "1/4", "1/3", "1/2", "1/1"), keys(items));
        assertNull(prevMarkers.get(0));
        assertNotNull(prevMarkers.get(1));
    }

    @Test
    public void pagingResumesAfterTheMarkerOfAnItem() {
        PageIterator paging = new PageIterator().pageSize(2);
        // Scanning from item (1, 2)'s marker resumes at (1, 3) and goes on into hash key 2.
        paging.setMarker(_main.toMarker(_main.getItem(1L, key(2)), false));
        List<Configuration> items = new ArrayList<>();
        for ( PageIterator page : paging ) {
            items.addAll(_main.scanItems(page));
        }
        assertEquals(Arrays.asList("1/3", "1/4", "1/5", "2/1", "2/2"), keys(items));
        paging = new PageIterator().forward(false);
        // Backward from (1, 3) under hash 1, the query returns (1, 2) and then (1, 1).
        paging.setMarker(_main.toMarker(_main.getItem(1L, key(3)), true));
        assertEquals(Arrays.asList("1/2", "1/1"), keys(_main.queryItems(1L, paging).list()));
    }

    @Test
    public void pagingResumesAfterTheMarkerOfAnItemOnASecondaryIndex() throws Exception {
        Index<Setting> user = userIndexOfSettings(11, 15);
        PageIterator paging = new PageIterator().pageSize(2);
        // The marker is taken from setting 12 through the user index, so the scan picks up with
        // 13, 14 and 15.
        paging.setMarker(user.toMarker(user.queryItems(12L, null).list().get(0), false));
        List<Long> ids = new ArrayList<>();
        for ( PageIterator page : paging ) {
            ids.addAll(user.scanItems(page).stream().map(Setting::getId).collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList(13L, 14L, 15L), ids);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void updateReturnsNullUnlessAskedAndSetAddKeepsOneCopy() {
        // updateItem gives null unless asked to return the item. Adding "n1", which is already
        // there, keeps one copy, and "m" is appended.
        assertNull(_main.updateItem(1L, key(1)).setAdd("names", AttrType.STR, "n1")
                   .setAdd("names", AttrType.STR, "m").always());
        Map item = _main.clone(Map.class).build().getItem(1L, key(1));
        assertEquals(Arrays.asList("n1", "m"), item.get("names"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cloneReadsTheSameTableAsAnotherClass() {
        // The Map clone reads the same table, with attributes under their stored names.
        Index<Map> asMap = _main.clone(Map.class).build();
        assertEquals("Desc 2", asMap.getItem(1L, key(2)).get("description"));
        assertEquals(_main.getTableName(), asMap.getTableName());
    }

    @Test
    public void cloneOfASecondaryIndexPagesOverEqualIndexKeys() throws Exception {
        // A second index, version-index, with hash key id and range key version, declared just for
        // this test.
        TableDescription table = TableDescription.builder().tableName("configuration")
            .index(idx -> idx.hashKey("id", AttrType.NUM).rangeKey("key", AttrType.NUM).build())
            .index(idx -> idx.indexName("version-index").hashKey("id", AttrType.NUM)
                   .rangeKey("version", AttrType.NUM).build())
            .build();
        // Three items under id 3 share version 7. Paging by version alone cannot tell them apart,
        // so paging has to move past equal index keys.
        for ( long key = 1; key <= 3; key++ ) {
            Configuration configuration = new Configuration();
            configuration.setId(3L);
            configuration.setKey(key(key));
            configuration.setVersion(7L);
            _main.putItem(configuration);
        }
        Index<Map> byVersion = TestDatabase.index(Configuration.class, table, "version-index").clone(Map.class).build();
        List<String> keys = new ArrayList<>();
        int scanned = 0;
        // One item per page returns keys 1, 2 and 3, each once, despite their equal versions.
        for ( PageIterator page : new PageIterator().pageSize(1) ) {
            byVersion.queryItems(3L, page).list().forEach(item -> keys.add(String.valueOf(item.get("key"))));
        }
        for ( PageIterator page : new PageIterator().pageSize(1) ) {
            scanned += byVersion.scanItems(page).size();
        }
        assertEquals(Arrays.asList("1", "2", "3"), keys);
        // The seven items from setUp plus these three give 10, one per page.
        assertEquals(10, scanned);
    }
}
