-- schedule1.sql: makes the shipped database file (asset schedule1.sqlite.0, copied by
-- PasswordCheckActivity to databases/schedule1.sqlite and opened by MySQLiteOpenHelper).
--   sqlite3 schedule1.sqlite < schedule1.sql
-- Conference tables (mst_*, trn_session ...) and user tables (bookmarks, memos ...) are empty;
-- sys_settei holds the one settings row (pk 3).
-- Rules the queries rely on:
--   * pk_/fk_/type/id/display_order/x/y/zumen_no columns are INTEGER, so the app's String binds
--     ('1') compare as numbers;
--   * column names that joins use unqualified exist in only one of the joined tables.

PRAGMA foreign_keys = OFF;
BEGIN;

-- ------------------------------------------------------------------ settings (one row, pk 3)
CREATE TABLE sys_settei (
    pk_sys_settei        INTEGER PRIMARY KEY,
    font_size            INTEGER NOT NULL,     -- 12, 14 or 16
    web_userid           TEXT,                 -- sync user id; NULL/'' = not set
    post_url             TEXT,                 -- sync endpoint
    cal_renkei           INTEGER NOT NULL,     -- 1 = copy the schedule to the calendar
    cal_name             TEXT NOT NULL,        -- calendar display name
    app_lock             INTEGER NOT NULL,     -- 1 = ask the password before an abstract
    password             TEXT,
    username             TEXT,
    chart_url            TEXT NOT NULL,        -- '' = charts are files in the img dir
    weather_url          TEXT,                 -- already holds a query ('&language=en' is added)
    evaluation_send_url  TEXT,
    device_id            TEXT,                 -- NULL = the app makes 'android_<UUID>'
    whatsnew_file_url    TEXT,
    update_url           TEXT,                 -- html/img update package (zip), MyResources.update()
    update_last_modified TEXT,                 -- Last-Modified of the package last applied
    register_url         TEXT                  -- push registration
);

-- ------------------------------------------------------------------ conference masters
CREATE TABLE mst_nittei (                      -- days; 6 = e-poster / e-video
    pk_mst_nittei  INTEGER PRIMARY KEY,
    kaisaibi       TEXT NOT NULL,              -- display date
    kaisaibi_naibu TEXT NOT NULL,              -- yyyy/M/d
    kaisaibi_sort  TEXT NOT NULL               -- yyyyMMdd
);

CREATE TABLE mst_kaijo (                       -- rooms; 30 = e-poster / e-video area
    pk_mst_kaijo   INTEGER PRIMARY KEY,
    kaijo_name     TEXT,
    kaijo_ryakumei TEXT,                       -- short name, markup allowed
    map_file       TEXT                        -- image in the img dir; NULL/'' = no map
);

CREATE TABLE mst_keisiki (                     -- session formats; 8 e-poster, 9 e-video
    pk_mst_keisiki INTEGER PRIMARY KEY,
    keisiki_name   TEXT,
    keisiki_color  TEXT NOT NULL               -- RRGGBB
);

CREATE TABLE mst_bunya (                       -- fields
    pk_mst_bunya INTEGER PRIMARY KEY,
    bunya_name   TEXT
);

CREATE TABLE mst_gakkai (                      -- societies
    pk_mst_gakkai INTEGER PRIMARY KEY,
    gakkai_name   TEXT
);

CREATE TABLE mst_exhibitor_category (
    pk_mst_exhibitor_category INTEGER PRIMARY KEY,
    category_name             TEXT,
    display_order             INTEGER
);

CREATE TABLE mst_sponsor_class (
    pk_mst_sponsor_class INTEGER PRIMARY KEY,
    display_order        INTEGER
);

CREATE TABLE mst_sponsor_class2 (
    pk_mst_sponsor_class INTEGER PRIMARY KEY,
    display_order        INTEGER,
    class_name           TEXT NOT NULL
);

CREATE TABLE mst_rest_category_name (          -- restaurant sub-categories, pks 1..n
    pk_mst_rest_category_name INTEGER PRIMARY KEY,
    category_name             TEXT
);

CREATE TABLE mst_kaijo_zahyo (                 -- tap rectangles on drawings, no key
    fk_mst_kaijo INTEGER,                      -- room, exhibitor or drawing, by zumen_no
    zumen_no     INTEGER,                      -- 0 overview, 1..99 floors, 100 exhibition hall
    x1           INTEGER,
    y1           INTEGER,
    x2           INTEGER,
    y2           INTEGER
);

CREATE TABLE mst_pin_zahyo (                   -- map pins, no key
    fk_mst_kaijo INTEGER,                      -- type 1: room, type 2: exhibitor
    x            INTEGER,
    y            INTEGER,
    type         INTEGER
);

-- ------------------------------------------------------------------ conference program
CREATE TABLE trn_session (                     -- pks below 100000 (personal schedule is above)
    pk_trn_session INTEGER PRIMARY KEY,
    session_no     TEXT,
    session_name   TEXT,
    start_time     TEXT,                       -- HH:mm
    end_time       TEXT,                       -- HH:mm
    fk_mst_keisiki INTEGER REFERENCES mst_keisiki,
    fk_mst_nittei  INTEGER REFERENCES mst_nittei,
    fk_mst_kaijo   INTEGER REFERENCES mst_kaijo,
    fk_mst_gakkai  INTEGER REFERENCES mst_gakkai,
    kyosaisha_name TEXT,
    description    TEXT                        -- HTML
);

CREATE VIEW vw_session AS
    SELECT pk_trn_session, session_name, start_time, end_time, kyosaisha_name,
           fk_mst_nittei, fk_mst_kaijo, fk_mst_keisiki, fk_mst_gakkai
    FROM trn_session;

CREATE TABLE trn_endai (                       -- presentations
    pk_trn_endai   INTEGER PRIMARY KEY,
    fk_trn_session INTEGER REFERENCES trn_session,
    fk_mst_bunya   INTEGER REFERENCES mst_bunya,
    endai_number   TEXT,
    endai_name     TEXT NOT NULL,
    shoroku        TEXT,                       -- abstract, HTML
    imgfile_name1  TEXT,                       -- thumbnail
    imgfile_name2  TEXT,                       -- chart
    kyodo_clear    INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE trn_chosha (                      -- authors
    fk_trn_endai  INTEGER REFERENCES trn_endai,
    chosha_name   TEXT,
    post          TEXT,
    shozoku_list  TEXT,                        -- display_order numbers of affiliations, '1,3'
    display_order INTEGER,                     -- 1 = presenter
    furigana      TEXT,
    PRIMARY KEY (fk_trn_endai, display_order)
);

CREATE TABLE trn_sikai (                       -- chairs
    fk_trn_session INTEGER REFERENCES trn_session,
    sikai_name     TEXT,
    post           TEXT,
    shozoku_list   TEXT,
    display_order  INTEGER,
    furigana       TEXT,
    PRIMARY KEY (fk_trn_session, display_order)
);

CREATE TABLE trn_chosha_shozoku (
    fk_trn_endai  INTEGER REFERENCES trn_endai,
    display_order INTEGER,
    shozoku_name  TEXT,
    PRIMARY KEY (fk_trn_endai, display_order)
);

CREATE TABLE trn_sikai_shozoku (
    fk_trn_session INTEGER REFERENCES trn_session,
    display_order  INTEGER,
    shozoku_name   TEXT,
    PRIMARY KEY (fk_trn_session, display_order)
);

CREATE TABLE trn_nitteihyo_session_name (      -- grid slot label, keyed by the slot's lowest session
    fk_trn_session         INTEGER PRIMARY KEY REFERENCES trn_session,
    nitteihyo_session_name TEXT
);

-- ------------------------------------------------------------------ exhibition, sponsors, facilities
CREATE TABLE trn_exhibitor (
    pk_trn_exhibitor INTEGER PRIMARY KEY,
    company          TEXT,
    logo_url         TEXT,
    web_site         TEXT,
    booth            TEXT,
    area             TEXT,
    contents         TEXT,
    contact_address  TEXT,
    contact_tel      TEXT,
    contact_fax      TEXT,
    contact_name     TEXT,
    contact_email    TEXT,
    session_no       TEXT,                     -- comma list of trn_session.session_no
    furigana         TEXT NOT NULL
);

CREATE TABLE trn_exhibitor_category (
    fk_trn_exhibitor          INTEGER REFERENCES trn_exhibitor,
    fk_mst_exhibitor_category INTEGER REFERENCES mst_exhibitor_category,
    display_order             INTEGER,
    PRIMARY KEY (fk_trn_exhibitor, fk_mst_exhibitor_category)
);

CREATE TABLE trn_sponsor (
    pk_trn_sponsor       INTEGER PRIMARY KEY,
    fk_mst_sponsor_class INTEGER REFERENCES mst_sponsor_class,
    fk_trn_exhibitor     INTEGER REFERENCES trn_exhibitor,
    sponsor_name         TEXT,
    furigana             TEXT,
    logo                 TEXT,
    web_site             TEXT,
    description          TEXT,
    session_no           TEXT
);

CREATE TABLE trn_sponsor2 (
    pk_trn_sponsor       INTEGER PRIMARY KEY,
    fk_mst_sponsor_class INTEGER REFERENCES mst_sponsor_class2,
    fk_trn_exhibitor     INTEGER REFERENCES trn_exhibitor,
    sponsor_name         TEXT,
    furigana             TEXT,
    logo                 TEXT,
    web_site             TEXT,
    description          TEXT,
    session_no           TEXT
);

CREATE TABLE trn_sisetu (                      -- facilities and venues
    pk_trn_sisetu INTEGER PRIMARY KEY,
    sisetu_name   TEXT,
    latitude      REAL,                        -- WGS84
    longitude     REAL,
    geodetic      INTEGER,
    category_l    INTEGER,                     -- 0 venue, 4 restaurant, ...
    image_url     TEXT,
    address       TEXT,
    tel           TEXT,
    url           TEXT
);

CREATE TABLE trn_rest_category (
    fk_trn_sisetu             INTEGER REFERENCES trn_sisetu,
    fk_mst_rest_category_name INTEGER REFERENCES mst_rest_category_name,
    display_order             INTEGER,
    PRIMARY KEY (fk_trn_sisetu, fk_mst_rest_category_name)
);

-- ------------------------------------------------------------------ user data (written by the app)
CREATE TABLE trn_bookmark (                    -- bookmarked presentations
    fk_trn_endai INTEGER PRIMARY KEY
);

CREATE TABLE trn_bookmark_other (              -- type 1 exhibitor, 2 facility, 3 field
    type INTEGER,
    id   INTEGER,
    PRIMARY KEY (type, id)
);

CREATE TABLE trn_bookmark_sikai_chosha (       -- bookmarked persons, 'name' or 'name{reading}'
    name TEXT PRIMARY KEY
);

CREATE TABLE trn_bookmark_shozoku (            -- bookmarked affiliations
    shozoku_name TEXT PRIMARY KEY
);

CREATE TABLE trn_bookmark_calendar (           -- calendar events of bookmarked sessions (cal_renkei)
    fk_trn_session INTEGER PRIMARY KEY,
    eventid        TEXT                        -- calendar event id
);

CREATE TABLE trn_alerm (                       -- session alerts
    fk_trn_session INTEGER PRIMARY KEY
);

CREATE TABLE trn_memo (                        -- type 1 session, 2 endai, 3 personal, 4 exhibitor, 5 person
    pk_trn_memo   INTEGER,
    type          INTEGER,
    last_modified TEXT,                        -- yyyy/MM/dd HH:mm:ss
    memo          TEXT,
    name          TEXT,
    PRIMARY KEY (pk_trn_memo, type)
);

CREATE TABLE trn_evaluation (                  -- type 1 session, 2 endai
    pk_trn_evaluation INTEGER,
    type              INTEGER,
    evaluation        INTEGER,                 -- 1..5
    comment           TEXT,
    status            INTEGER,                 -- 1 = sent
    PRIMARY KEY (pk_trn_evaluation, type)
);

CREATE TABLE trn_personal_schedule (           -- pks above 100000 tell these rows from sessions
    pk_trn_personal_schedule INTEGER PRIMARY KEY AUTOINCREMENT,
    fk_mst_nittei            INTEGER REFERENCES mst_nittei,
    start_time               TEXT,             -- HH:mm
    end_time                 TEXT,
    title                    TEXT,
    eventid                  TEXT,             -- calendar event id
    fk_trn_exhibitor         INTEGER REFERENCES trn_exhibitor
);

CREATE TABLE trn_news_read (                   -- read marks of news items
    pk_trn_news_read INTEGER PRIMARY KEY,
    last_modified    TEXT
);

-- ------------------------------------------------------------------ rows
-- The first personal-schedule row gets pk 100001.
INSERT INTO sqlite_sequence (name, seq) VALUES ('trn_personal_schedule', 100000);

-- URLs point at the server stand-in on this machine. The password is random on every build:
-- runs and tests set their own in their own copy.
INSERT INTO sys_settei (
    pk_sys_settei, font_size, web_userid, post_url, cal_renkei, cal_name,
    app_lock, password, username, chart_url, weather_url, evaluation_send_url,
    device_id, whatsnew_file_url, update_url, update_last_modified, register_url
) VALUES (
    3, 14, NULL, 'http://127.0.0.1:8086/sync', 0, '',
    1, hex(randomblob(16)), '', '', 'http://127.0.0.1:8086/weather.html?city=tokyo',
    'http://127.0.0.1:8086/evaluation',
    NULL, 'http://127.0.0.1:8086/news.json', 'http://127.0.0.1:8086/update.zip', NULL,
    'http://127.0.0.1:8086/register'
);

COMMIT;

-- MySQLiteOpenHelper has version 1: with user_version 1 it opens the file as it is
-- (no onCreate, no onUpgrade).
PRAGMA user_version = 1;
