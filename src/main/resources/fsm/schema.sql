CREATE TABLE IF NOT EXISTS fsm_import_record (
    id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    tmpl_code   VARCHAR(64)  NOT NULL,
    file_name   VARCHAR(255),
    user_name   VARCHAR(64),
    query_param TEXT,
    num_total   BIGINT,
    num_suc     BIGINT,
    finish      BOOLEAN      NOT NULL,
    success     BOOLEAN,
    fail_msg    TEXT,
    file_code   VARCHAR(64),
    create_time TIMESTAMP    NOT NULL,
    finish_time TIMESTAMP
);
