/*
 * Holds one facility id together with its distance.
 */
package jp.ralvinor.myschedule.woc2014;

/**
 * ソート用データクラス
 */
class SortData {
    int sisetuId_;    // 施設ID
    int distance_;   // 距離

    SortData(int sisetuId, int distance) {
		sisetuId_ = sisetuId;
		distance_ = distance;
	}
}
