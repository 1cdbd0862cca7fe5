-- Program/schedule tests: a second session in session 1's slot (day 1, 09:00-10:00, room 1), so the grid
-- groups them under one label; session 1's endai span fields 1 and 2.
INSERT INTO trn_session VALUES (5, 'L1', 'ランチョン<b>1</b>', '09:00', '10:00', 2, 1, 1, 1, NULL, NULL);
INSERT INTO trn_endai VALUES (6, 5, 1, 'L1-1', '胆道', '<p>抄録6</p>', NULL, NULL, 0);
INSERT INTO trn_nitteihyo_session_name VALUES (1, '合同セッション');
