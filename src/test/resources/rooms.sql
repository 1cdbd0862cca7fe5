-- Floor 1 holds room 1 and the e-poster area 30; floor 2 holds room 2; the overview (drawing 0) has a
-- rectangle whose key is drawing 1. Room 1 has one pin. Floor 1 also holds the exhibition area 101,
-- whose hall is drawing 100; drawing 101 follows it.
INSERT INTO mst_kaijo_zahyo VALUES (1, 1, 100, 100, 300, 200);
INSERT INTO mst_kaijo_zahyo VALUES (30, 1, 400, 100, 600, 200);
INSERT INTO mst_kaijo_zahyo VALUES (2, 2, 100, 100, 300, 200);
INSERT INTO mst_kaijo_zahyo VALUES (1, 0, 0, 0, 720, 390);
INSERT INTO mst_pin_zahyo VALUES (1, 200, 150, 1);
INSERT INTO mst_kaijo_zahyo VALUES (101, 1, 100, 300, 300, 400);
INSERT INTO mst_kaijo_zahyo VALUES (101, 100, 0, 0, 100, 100);
INSERT INTO mst_kaijo_zahyo VALUES (101, 101, 0, 0, 100, 100);
