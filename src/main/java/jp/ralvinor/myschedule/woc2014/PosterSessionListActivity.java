/*
 * Gives SessionListActivity the query for sessions that share a day, start time and venue. These
 * are decoded from one packed "sessionId" integer and optionally narrowed by the "gakkai" and
 * "bunya" extras. getSql reads the intent extras afresh on each call.
 */
package jp.ralvinor.myschedule.woc2014;

import android.os.Bundle;

/**
 * ポスター発表、合同セッションなど、同じ演題が存在するセッション用。 同じ開始時間、場所、日時のセッションについて、演題だけを表示する
 * 
 */
public class PosterSessionListActivity extends SessionListActivity {

  @Override
  protected String getSql() {

    Bundle extras = getIntent().getExtras();
    int id_ = extras.getInt("sessionId");
    // 日程
    int nitteiId = id_ / 1000000;
    id_ -= nitteiId * 1000000;
    // 開始時間
    int startHour = id_ / 10000;
    id_ -= startHour * 10000;
    // 開始分
    int startMinute = id_ / 100;
    id_ -= startMinute * 100;
    // 会場
    int kaijoId = id_;
    // 学会
    int gakkai_ = extras.getInt("gakkai");
    int bunya_ = extras.getInt("bunya");

    // ジャンルが有効な場合
    String bunyaWhere = "";
    // A zero or negative genre, which includes a missing extra since getInt then returns 0, leaves
    // the genre condition out.
    if (bunya_ > 0) {
      bunyaWhere = " AND fk_mst_bunya = " + bunya_;
    }

    // SQL文
    String sql;
    // gakkai 0 means all societies; any other value adds an fk_mst_gakkai condition. The join to
    // distinct session/genre pairs keeps only sessions that have endai rows and lets fk_mst_bunya
    // filter by genre. The outer DISTINCT collapses a session that matches through several genres
    // into one row.
    if (gakkai_ == 0) {
      // 学会指定なし
      sql = String
        .format(
          "SELECT DISTINCT pk_trn_session FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session WHERE fk_mst_nittei=%d AND start_time='%02d:%02d' AND fk_mst_kaijo=%d %s ORDER BY pk_trn_session",
          nitteiId, startHour, startMinute, kaijoId, bunyaWhere);
    } else {
      // start_time is matched zero-padded, e.g. '09:30', as it is stored.
      sql = String
        .format(
          "SELECT DISTINCT pk_trn_session FROM trn_session INNER JOIN (SELECT DISTINCT fk_trn_session, fk_mst_bunya FROM trn_endai) AS endai ON trn_session.pk_trn_session = endai.fk_trn_session WHERE fk_mst_nittei=%d AND start_time='%02d:%02d' AND fk_mst_kaijo=%d AND fk_mst_gakkai=%d %s ORDER BY pk_trn_session",
          nitteiId, startHour, startMinute, kaijoId, gakkai_, bunyaWhere);
    }

    return sql;
  }
}
