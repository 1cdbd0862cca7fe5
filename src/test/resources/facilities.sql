-- Facilities for the nearby-facility screens: venues 1 and 3 (category_l 0), the hotel 2 (ids 1..3 are the
-- venue strings), restaurants 11..13 (category_l 4, 13 has no coordinates) with their sub-categories.
INSERT INTO trn_sisetu VALUES (1, '東京国際フォーラム', 35.6768, 139.7639, 0, 0, NULL, '千代田区丸の内3-5-1', NULL, 'http://example.com/forum');
INSERT INTO trn_sisetu VALUES (2, '帝国ホテル', 35.6726, 139.7586, 0, 6, NULL, '千代田区内幸町1-1-1', '03-3504-1111', NULL);
INSERT INTO trn_sisetu VALUES (3, '東京ビッグサイト', 35.6298, 139.7942, 0, 0, NULL, NULL, NULL, NULL);
INSERT INTO trn_sisetu VALUES (11, 'Cafe A', 35.6800, 139.7700, 0, 4, 'a.png', '丸の内1-1', '03-1111-2222（代表）', 'http://example.com/a');
INSERT INTO trn_sisetu VALUES (12, 'Bar B', 35.6770, 139.7640, 0, 4, NULL, '丸の内2-2', NULL, NULL);
INSERT INTO trn_sisetu VALUES (13, 'Soba C', NULL, NULL, 0, 4, NULL, '有楽町3-3', '03-3333-4444(予約)', NULL);
INSERT INTO mst_rest_category_name VALUES (1, 'カフェ');
INSERT INTO mst_rest_category_name VALUES (2, 'バー');
INSERT INTO mst_rest_category_name VALUES (3, '和食');
INSERT INTO trn_rest_category VALUES (11, 1, 1);
INSERT INTO trn_rest_category VALUES (11, 2, 2);
INSERT INTO trn_rest_category VALUES (12, 2, 1);
INSERT INTO trn_rest_category VALUES (13, 3, 1);
