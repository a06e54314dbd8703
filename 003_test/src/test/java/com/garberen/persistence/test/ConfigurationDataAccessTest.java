/*
 * Runs the configuration data access against a live database. Each test starts from a cleared
 * database and a fresh instance from the shared test injector. The create helper fixes version 5,
 * priorVersion 2, names {a} and values [1, 2, 3]. The seed and update expectations below are
 * worked out from those numbers.
 */
package com.garberen.persistence.test;

import com.garberen.persistence.test.configuration.Configuration;
import com.garberen.persistence.test.configuration.ConfigurationDataAccess;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class ConfigurationDataAccessTest {
    private static final BigDecimal ONE = BigDecimal.ONE;
    private ConfigurationDataAccess _configurations;

    @Before
    public void setUp() throws Exception {
        TestDatabase.clear();
        _configurations = TestDatabase.injector().getInstance(ConfigurationDataAccess.class);
    }

    /**
     * The fixed version 5 and priorVersion 2 are the base that the seed and update results are
     * computed from.
     */
    private Configuration create(long id, long key, String description) {
        Configuration configuration = new Configuration();
        configuration.setId(id);
        configuration.setKey(BigDecimal.valueOf(key));
        configuration.setDescription(description);
        configuration.setVersion(5L);
        configuration.setPriorVersion(2L);
        configuration.setNames(ImmutableSet.of("a"));
        configuration.setValues(Arrays.asList(1L, 2L, 3L));
        _configurations.create(configuration);
        return configuration;
    }

    private static List<String> descriptions(List<Configuration> configurations) {
        return configurations.stream().map(Configuration::getDescription).collect(Collectors.toList());
    }

    @Test
    public void createThenRead() {
        create(1, 1, "Description 1");
        Configuration read = _configurations.read(1L, ONE);
        assertEquals("Description 1", read.getDescription());
        assertEquals(Arrays.asList(1L, 2L, 3L), read.getValues());
        // The same id with another key gives null rather than an exception.
        assertNull(_configurations.read(1L, BigDecimal.valueOf(2)));
    }

    @Test
    public void readManyExistsAndDelete() {
        create(1, 1, "Description 1");
        create(2, 1, "Description 2");
        // Three keys are asked for but only two exist; the missing (3, 1) is left out of the
        // result.
        assertEquals(2, _configurations.read(ImmutableMultimap.of(1L, ONE, 2L, ONE, 3L, ONE)).size());
        assertTrue(_configurations.exists(ImmutableMultimap.of(1L, ONE, 2L, ONE)));
        // (1, 10) does not exist. The test expects exists to be false when any one of the keys is
        // missing, even if the others are there.
        assertFalse(_configurations.exists(ImmutableMultimap.of(1L, ONE, 1L, BigDecimal.TEN)));
        _configurations.delete(ImmutableMultimap.of(1L, ONE));
        assertFalse(_configurations.exists(ImmutableMultimap.of(1L, ONE)));
        assertTrue(_configurations.exists(ImmutableMultimap.of(2L, ONE)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void itemWithoutRangeKeyIsRefused() {
        // Only the hash key is set, and the missing range key makes create throw
        // IllegalArgumentException.
        Configuration configuration = new Configuration();
        configuration.setId(1L);
        _configurations.create(configuration);
    }

    @Test
    public void seedIncrementsAndSets() {
        create(1, 1, "Description 1");
        // Both version numbers move up by 100, from 2 to 102 and from 5 to 105. The timestamp is
        // set, and data, names and values are replaced by the arguments.
        Configuration seeded = _configurations.seed(1L, ONE, "x", ImmutableSet.of("b"), Arrays.asList(7L));
        assertEquals(Long.valueOf(102), seeded.getPriorVersion());
        assertEquals(Long.valueOf(105), seeded.getVersion());
        assertNotNull(seeded.getTimestamp());
        assertEquals("x", seeded.getData());
        assertEquals(ImmutableSet.of("b"), seeded.getNames());
        assertEquals(Arrays.asList(7L), seeded.getValues());
    }

    @Test
    public void seedWhoseConditionDoesNotHoldChangesNothing() {
        // The only change from the previous test is the description, so seed's condition depends
        // on it. The item comes back untouched: version 5, no data.
        create(1, 1, "Other");
        Configuration seeded = _configurations.seed(1L, ONE, "x", ImmutableSet.of("b"), Arrays.asList(7L));
        assertEquals(Long.valueOf(5), seeded.getVersion());
        assertNull(seeded.getData());
    }

    @Test
    public void updateCopiesVersionAndAddsToSetAndList() {
        create(1, 1, "Description 1");
        // The old version 5 becomes priorVersion and version becomes 6. Names {a} joined with {a,
        // c} stay {a, c}, and 4 is appended to [1, 2, 3].
        Configuration first = _configurations.update(1L, ONE, "y", ImmutableSet.of("a", "c"), Arrays.asList(4L));
        assertEquals(Long.valueOf(5), first.getPriorVersion());
        assertEquals(Long.valueOf(6), first.getVersion());
        assertEquals("y", first.getData());
        assertEquals(ImmutableSet.of("a", "c"), first.getNames());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), first.getValues());
        Configuration second = _configurations.update(1L, ONE, "z", ImmutableSet.of(), Arrays.asList());
        // The timestamp set by the first update survives the second, and priorVersion now takes
        // the 6 written by the first.
        assertEquals(first.getTimestamp(), second.getTimestamp());
        assertEquals(Long.valueOf(6), second.getPriorVersion());
    }

    @Test
    public void updateOfAMissingItemCreatesItFromTheDefaults() {
        // (3, 1) does not exist, so update creates it. It gets version 1, no priorVersion, a
        // timestamp, and the names and values passed in.
        Configuration created = _configurations.update(3L, ONE, "y", ImmutableSet.of("a", "c"), Arrays.asList(4L, 5L));
        assertEquals(Long.valueOf(3), created.getId());
        assertEquals(Long.valueOf(1), created.getVersion());
        assertNull(created.getPriorVersion());
        assertNotNull(created.getTimestamp());
        assertEquals(ImmutableSet.of("a", "c"), created.getNames());
        assertEquals(Arrays.asList(4L, 5L), created.getValues());
    }

    @Test
    public void clearLeavesKeysAndDescription() {
        create(1, 1, "Description 1");
        // clear removes the other attributes but keeps both keys and the description.
        Configuration cleared = _configurations.clear(1L, ONE);
        assertEquals("Description 1", cleared.getDescription());
        assertEquals(ONE, cleared.getKey());
        assertNull(cleared.getVersion());
        assertNull(cleared.getValues());
    }

    @Test
    public void listRemoveAndListSet() {
        create(1, 1, "Description 1");
        // Positions are zero-based. Removing position 1 from [1, 2, 3] leaves [1, 3], and setting
        // position 0 to 9 gives [9, 3].
        _configurations.listRemove(1L, ONE, 1);
        assertEquals(Arrays.asList(1L, 3L), _configurations.read(1L, ONE).getValues());
        _configurations.listSet(1L, ONE, 9L, 0);
        assertEquals(Arrays.asList(9L, 3L), _configurations.read(1L, ONE).getValues());
    }

    @Test
    public void listScansAcrossPagesInKeyOrder() {
        // The seven items come back ordered by id, then by key.
        for ( int key = 1; key <= 5; key++ ) create(1, key, "Desc " + key);
        create(2, 1, "Desc 6");
        create(2, 2, "Desc 7");
        assertEquals(Arrays.asList("Desc 1", "Desc 2", "Desc 3", "Desc 4", "Desc 5", "Desc 6", "Desc 7"),
                     descriptions(_configurations.list()));
    }

    @Test
    public void findByDescriptionFiltersOneIdAcrossPages() {
        // "Other" under id 1 and "Desc 6" under id 2 are both left out, so both the id and the
        // description narrow the result.
        for ( int key = 1; key <= 4; key++ ) create(1, key, "Desc " + key);
        create(1, 5, "Other");
        create(2, 1, "Desc 6");
        assertEquals(Arrays.asList("Desc 1", "Desc 2", "Desc 3", "Desc 4"),
                     descriptions(_configurations.findByDescription(1L, "Desc")));
    }
}
