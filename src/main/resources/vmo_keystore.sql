-- The table that JdbcKeystore keeps its keystores in, one per row.
CREATE TABLE IF NOT EXISTS VMO_Keystore (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255),
    content BYTEA
);
