/*
 * Declares the data operations on Setting items addressed by a single Long id, plus lookups by
 * user id, ByteBuffer and byte array, a count, and a full listing.
 */
package com.garberen.persistence.test.setting;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;

public interface SettingDataAccess {
    void insert(Setting setting);

    /**
     * Unlike insert, this returns the stored Setting.
     */
    Setting update(Setting setting);

    /**
     * Writes several settings in one call.
     */
    void update(List<Setting> settings);

    void remove(List<Long> ids);

    Setting retrieve(Long id);

    Collection<Setting> retrieve(Collection<Long> ids);

    boolean exists(Collection<Long> ids);

    int size();

    List<Setting> list();

    Setting findByUserId(Long userId);

    List<Setting> findByBuffer(Long id, ByteBuffer buf);

    List<Setting> findByBuffer(ByteBuffer buf);

    List<Setting> findByData(byte[] data);

    List<Setting> findByDataBeginsWith(byte[] data);

    List<Setting> findByData(Long id, byte[] data);
}
