/*
 * Builds an immutable call record from one JSON object. The call direction is passed in separately
 * as text. Duration, number and datetime are read from the JSON. An unparseable date is rethrown
 * as JSONException, so callers deal with a single exception type.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class CDR implements Serializable {
    private static final long serialVersionUID = 6842675470482984978L;

    protected CDR(JSONObject cdr, String type) throws JSONException {
        mDirection = Direction.fromText(type);
        // getInt and getString throw JSONException when the key is missing or has the wrong type.
        mDuration = cdr.getInt("duration");
        mNumber = cdr.getString("number");

        try {
            // The timestamp is interpreted in the JVM default time zone and must match this
            // pattern from its start.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mDateTime = dateFormat.parse(cdr.getString("datetime"));
        } catch (ParseException e) {
            throw new JSONException("Unable to parse date: " + e.getMessage());
        }
    }

    public enum Direction {
        INCOMING ("incoming"),
        OUTGOING ("outgoing"),
        MISSED ("missed"),
        UNKNOWN ("unknown");

        private final String mText;

        private Direction(String txt) {
            mText = txt;
        }

        public String getText() {
            return mText;
        }

        /**
         * The match is case-sensitive and falls back to UNKNOWN rather than throwing, so
         * "Incoming" or null both give UNKNOWN.
         */
        private static Direction fromText(String txt) {
            for (Direction dir : Direction.values()) {
                if (dir.mText.equals(txt)) {
                    return dir;
                }
            }
            return UNKNOWN;
        }

    }

    public Direction getDirection() {
        return mDirection;
    }

    public Date getDateTime() {
        return mDateTime;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getDuration() {
        return mDuration;
    }

    private final Direction mDirection;
    private final int mDuration;
    private final String mNumber;
    private final Date mDateTime;
}
