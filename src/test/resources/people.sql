-- People, affiliations and fields: 山田 太郎 also chairs session 2, 東京大学 is also a chair's affiliation
-- there, and 小山田 太郎 (whose name contains 山田 太郎) co-authors endai 4.
INSERT INTO trn_sikai VALUES (2, '山田 太郎', '座長', '2', 2, 'やまだ たろう');
INSERT INTO trn_sikai_shozoku VALUES (2, 2, '東京大学');
INSERT INTO trn_chosha VALUES (4, '小山田 太郎', '', '1', 2, 'こやまだ たろう');
