-- The local schema: one table for each ORMLite class of data/local/domain.

CREATE TABLE affiliate (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    archived BOOLEAN
);

CREATE TABLE controlpoint (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    fileupload_path VARCHAR,
    uuid VARCHAR
);

CREATE TABLE tasktemplate (
    _id INTEGER PRIMARY KEY
);

CREATE TABLE selectable_item (
    _id INTEGER PRIMARY KEY,
    text VARCHAR,
    rating VARCHAR,
    tasktemplate_id BIGINT
);

CREATE TABLE fileupload (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    save_path VARCHAR,
    tasktemplate_id BIGINT
);

CREATE TABLE task_decision (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    image_upload_possible BOOLEAN,
    freetext_input_possible BOOLEAN,
    affiliate_id BIGINT,
    controlpoint_id BIGINT,
    cycleText VARCHAR,
    due TIMESTAMP,
    completed BOOLEAN,
    tasktemplate_id BIGINT,
    task_scheduling_id BIGINT,
    outdated BOOLEAN,
    doableBefore BOOLEAN,
    yes_rating VARCHAR,
    no_rating VARCHAR
);

CREATE TABLE task_measuring (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    image_upload_possible BOOLEAN,
    freetext_input_possible BOOLEAN,
    affiliate_id BIGINT,
    controlpoint_id BIGINT,
    cycleText VARCHAR,
    due TIMESTAMP,
    completed BOOLEAN,
    tasktemplate_id BIGINT,
    task_scheduling_id BIGINT,
    outdated BOOLEAN,
    doableBefore BOOLEAN,
    minimum_absolute DOUBLE PRECISION,
    minimum_optimal DOUBLE PRECISION,
    maximum_absolute DOUBLE PRECISION,
    maximum_optimal DOUBLE PRECISION,
    unit VARCHAR
);

CREATE TABLE task_selection (
    _id INTEGER PRIMARY KEY,
    name VARCHAR,
    image_upload_possible BOOLEAN,
    freetext_input_possible BOOLEAN,
    affiliate_id BIGINT,
    controlpoint_id BIGINT,
    cycleText VARCHAR,
    due TIMESTAMP,
    completed BOOLEAN,
    tasktemplate_id BIGINT,
    task_scheduling_id BIGINT,
    outdated BOOLEAN,
    doableBefore BOOLEAN,
    multiselect BOOLEAN
);

CREATE TABLE control_decision (
    _id INTEGER PRIMARY KEY,
    text VARCHAR,
    user_name VARCHAR,
    user_id VARCHAR,
    identity_id BIGINT,
    completed TIMESTAMP,
    rating_id VARCHAR,
    task_id BIGINT,
    partially_done BOOLEAN,
    scheduling_id BIGINT,
    yes_rating_id VARCHAR,
    no_rating_id VARCHAR,
    yes_chosen BOOLEAN
);

CREATE TABLE control_measuring (
    _id INTEGER PRIMARY KEY,
    text VARCHAR,
    user_name VARCHAR,
    user_id VARCHAR,
    identity_id BIGINT,
    completed TIMESTAMP,
    rating_id VARCHAR,
    task_id BIGINT,
    partially_done BOOLEAN,
    scheduling_id BIGINT,
    minimum_absolute DOUBLE PRECISION,
    minimum_optimal DOUBLE PRECISION,
    maximum_optimal DOUBLE PRECISION,
    maximum_absolute DOUBLE PRECISION,
    outcome VARCHAR
);

CREATE TABLE control_selection (
    _id INTEGER PRIMARY KEY,
    text VARCHAR,
    user_name VARCHAR,
    user_id VARCHAR,
    identity_id BIGINT,
    completed TIMESTAMP,
    rating_id VARCHAR,
    task_id BIGINT,
    partially_done BOOLEAN,
    scheduling_id BIGINT,
    multiselect BOOLEAN
);

CREATE TABLE control_selectable_item (
    _id INTEGER PRIMARY KEY,
    rating_id VARCHAR,
    text VARCHAR,
    control_selection_id BIGINT,
    selected BOOLEAN
);

CREATE TABLE control_fileupload (
    _id INTEGER PRIMARY KEY,
    relative_path VARCHAR,
    control_id BIGINT
);

CREATE TABLE alert (
    _id INTEGER PRIMARY KEY,
    created TIMESTAMP,
    user_name VARCHAR,
    user_id VARCHAR,
    affiliate_id BIGINT,
    controlpoint_id BIGINT,
    text VARCHAR,
    identity_id BIGINT,
    timestamp VARCHAR
);

CREATE TABLE alert_file (
    _id INTEGER PRIMARY KEY,
    relative_path VARCHAR,
    alert_id BIGINT
);

CREATE TABLE inbox_notification (
    _id INTEGER PRIMARY KEY,
    text VARCHAR
);

CREATE TABLE history_task (
    _id INTEGER PRIMARY KEY,
    status VARCHAR,
    name VARCHAR,
    controlpoint VARCHAR,
    due VARCHAR,
    completed VARCHAR,
    user_name VARCHAR,
    data_logger_id BIGINT
);

CREATE TABLE identity (
    _id INTEGER PRIMARY KEY,
    first_name VARCHAR,
    last_name VARCHAR,
    staff_number VARCHAR,
    email VARCHAR
);

CREATE TABLE data_logger (
    _id INTEGER PRIMARY KEY,
    name VARCHAR
);

CREATE TABLE standard_message (
    _id INTEGER PRIMARY KEY,
    title VARCHAR,
    text VARCHAR
);
