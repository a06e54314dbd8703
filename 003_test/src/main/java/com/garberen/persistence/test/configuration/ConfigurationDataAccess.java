/*
 * Declares the data operations on Configuration items. Each item is addressed by a pair: a Long id
 * and a BigDecimal key.
 */
package com.garberen.persistence.test.configuration;

import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface ConfigurationDataAccess {

    void create(Configuration config);

    /**
     * Each multimap entry is one id and key pair, so one id can name several items.
     */
    void delete(Multimap<Long, BigDecimal> ids);

    Configuration read(Long id, BigDecimal key);

    Collection<Configuration> read(Multimap<Long, BigDecimal> ids);

    boolean exists(Multimap<Long, BigDecimal> ids);

    List<Configuration> list();

    List<Configuration> findByDescription(Long id, String key);

    Configuration clear(Long id, BigDecimal key);

    /**
     * Both seed and update take the data text, the set of names and the list of values to write
     * into one existing item.
     */
    Configuration seed(Long id, BigDecimal key, String data, Set<String> names, List<Long> values);

    Configuration update(Long id, BigDecimal key, String data, Set<String> names, List<Long> values);

    void listRemove(Long id, BigDecimal key, int index);

    void listSet(Long id, BigDecimal key, Long value, int index);
}
