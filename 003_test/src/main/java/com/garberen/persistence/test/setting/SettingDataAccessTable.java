/*
 * Describes the user-setting table with three indexes that all hash on the numeric id. The base
 * index has no range key. user-index adds userId as its range key, and user-key-index adds key.
 * SettingDataAccessImpl picks a view by passing one of these index names, and the module binds the
 * description.
 */
package com.garberen.persistence.test.setting;

import com.garberen.persistence.TableDescription;

import javax.inject.Singleton;

import static com.garberen.persistence.AttrType.*;

@Singleton
public class SettingDataAccessTable {
    /**
     * Passed to tableName below.
     */
    public static String TABLE_NAME = "user-setting";
    /**
     * SettingDataAccessImpl builds _user from this name.
     */
    public static String USER_INDEX_NAME = "user-index";
    /**
     * SettingDataAccessImpl builds _key from this name.
     */
    public static String USER_KEY_INDEX_NAME = "user-key-index";

    public static TableDescription getTableDescription() {
        return TableDescription.builder()
                .tableName(TABLE_NAME)
                .index(idx ->
                    idx
                    .hashKey("id", NUM)
                    .build())
                .index(idx ->
                       idx
                       .indexName(USER_INDEX_NAME)
                       .hashKey("id", NUM)
                       .rangeKey("userId", NUM)
                       .build())
                .index(idx ->
                       idx
                       .indexName(USER_KEY_INDEX_NAME)
                       .hashKey("id", NUM)
                       .rangeKey("key", NUM)
                       .build())
                .build();
    }
}
