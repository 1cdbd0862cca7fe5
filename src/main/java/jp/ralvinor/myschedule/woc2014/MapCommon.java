/*
 * Converts a latitude and longitude in degrees into a GeoPoint in microdegrees, optionally
 * shifting them by a fixed linear formula between geodetic systems.
 */
package jp.ralvinor.myschedule.woc2014;

import com.google.android.maps.GeoPoint;

/**
 * 日本測地系世界測地系変換
 */
public class MapCommon {
	public static GeoPoint convertGeodetic(double latitude, double longitude, int geodetic) {
		GeoPoint point;

		// A geodetic value of 0 converts with no shift; any other value applies the formula. The
		// int cast truncates toward zero, so 35.6812345 becomes about 35681234.
		if (geodetic == 0) {
			point = new GeoPoint((int)(latitude * 1E6),
					(int)(longitude * 1E6));
		} else {
			// 近似式による測地系変換
			double lat = latitude - 0.00010695 * latitude + 0.000017464 * longitude + 0.0046017;
			double lng = longitude - 0.000046038 * latitude - 0.000083043 * longitude + 0.010040;

			point = new GeoPoint((int)(lat * 1E6),
					(int)(lng * 1E6));
		}

		return point;
	}
}
