-- The tables of ConfigurationDataAccessTable and SettingDataAccessTable: the main index's keys as
-- columns, the item as JSON in the data column.
CREATE TABLE IF NOT EXISTS configuration (
    id NUMERIC NOT NULL,
    key NUMERIC NOT NULL,
    data JSONB NOT NULL,
    PRIMARY KEY (id, key)
);

CREATE TABLE IF NOT EXISTS "user-setting" (
    id NUMERIC NOT NULL PRIMARY KEY,
    data JSONB NOT NULL
);
