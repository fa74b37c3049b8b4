/*
 * Holds one immutable position fix read from a JSON object: accuracy, longitude, latitude and
 * update time; a missing or wrongly typed field makes the constructor throw JSONException.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class GeoPosition implements Serializable {
	private static final long serialVersionUID = -738945318523980410L;
	private final int mAccuracy;
	private final double mLongitude;
	private final double mLatitude;
	private final Date mUpdated;

	GeoPosition(JSONObject json) throws JSONException {
		mAccuracy = json.getInt("accuracy");
		mLongitude = json.getDouble("longitude");
		mLatitude = json.getDouble("latitude");
		try {
			// The timestamp must match yyyy-MM-dd HH:mm:ss in the default time zone; a
			// ParseException is rethrown as JSONException so callers catch one exception type.
			mUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getString("updated"));
		} catch (ParseException e) {
			throw new JSONException("Unable to parse date: " + e.getMessage());
		}
	}

	public int getAccuracy() {
		return mAccuracy;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public Date getUpdated() {
		return mUpdated;
	}
}
