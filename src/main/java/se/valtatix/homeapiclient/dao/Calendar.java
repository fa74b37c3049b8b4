/*
 * Turns the JSON "events" array into Event objects in array order. Each Event holds a start time,
 * a normal flag and a profile name. If any single event is malformed, the whole construction fails
 * with JSONException.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Calendar implements Serializable {
    private static final long serialVersionUID = 6253400443015654196L;

    protected Calendar(JSONObject calendar) throws JSONException {
        JSONArray events = calendar.getJSONArray("events");
        // The list is presized to the array length, since exactly one Event is added per element.
        mEvents = new ArrayList<>(events.length());
        for (int i = 0; i < events.length(); i++) {
            mEvents.add(new Event(events.getJSONObject(i)));
        }
    }

    /**
     * This is the internal list itself, so changes made by the caller also alter this Calendar.
     */
    public List<Event> getEvents() {
        return mEvents;
    }

    public static final class Event implements Serializable {
        private static final long serialVersionUID = -9194137605860749957L;

        private Event(JSONObject event) throws JSONException {
            // The start is parsed in the JVM default time zone; a ParseException is wrapped so
            // callers only see JSONException.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                mStartDateTime = dateFormat.parse(event.getString("start"));
            } catch (ParseException e) {
                throw new JSONException("Unable to parse date: " + e.getMessage());
            }
            mIsNormal = event.getBoolean("normal");
            mProfileName = event.getString("profile");
        }

        public Date getStartDateTime() {
            return mStartDateTime;
        }

        public boolean isNormal() {
            return mIsNormal;
        }

        public String getProfileName() {
            return mProfileName;
        }

        private final Date   mStartDateTime;
        private final boolean mIsNormal;
        private       String  mProfileName;
    }

    private final ArrayList<Event> mEvents;
}
