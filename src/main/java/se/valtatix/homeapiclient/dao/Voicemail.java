/*
 * Holds one voicemail entry parsed from a JSON object; the protected constructor reads every field
 * once, so the serializable instance never changes afterwards. A missing key or an unparsable date
 * surfaces as JSONException.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Voicemail implements Serializable {

	public enum State {
		UNREAD, READ, UNKNOWN;
		
		/**
		 * Matching is exact and case-sensitive, so "Read" or null gives UNKNOWN.
		 */
		private static State fromText(final String status) {
			if ("unread".equals(status)) {
				return UNREAD;
			} else if ("read".equals(status)) {
				return READ;
			} else {
				return UNKNOWN;
			}
		}
	}
	
	private static final long serialVersionUID = 2721205317634344011L;

	private final int voicemailid, duration;
	private final Date datetime;
	private final String uniqueId, callerId;
	private final State state;

	protected Voicemail(final JSONObject voicemail) throws JSONException {
		voicemailid = voicemail.getInt("id");
		uniqueId = voicemail.getString("uniqueid");
		duration = voicemail.getInt("duration");
		callerId = voicemail.getString("callerid");
		state = State.fromText(voicemail.getString("state"));
		try {
			// The date is parsed in the JVM's default time zone, and a ParseException is rethrown
			// as JSONException so callers handle one exception type.
			datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(voicemail.getString("date"));
		} catch (final ParseException e) {
			throw new JSONException("Unable to parse date: " + e.getMessage());
		}
	}

	public int getVoicemailid() { return voicemailid; }
	public String getUniqueId() { return uniqueId; }
	public int getDuration() { return duration; }
	public String getCallerid() { return callerId; }
	public State getState() { return state; }
	public Date getDateTime() { return datetime; }
	/**
	 * True when the lowercased caller id contains "nknown", e.g. "Unknown" or "UNKNOWN".
	 */
	public boolean isUnknown() {
		return getCallerid() != null && getCallerid().toLowerCase().contains("nknown");
	}
}
