package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for presence for a specific line.
 * 
 */
public final class Presence implements Serializable {

    private static final long serialVersionUID = 5883674617053926150L;

    /**
     * The type of line of which this presence represent.
     * 
     */
    public static enum PresenceType {
        EXTENSION, QUEUE, REFER, MAINANUMBER, VOICEMAIL;

        private static PresenceType fromText(final String type) {
            if("queue".equals(type)) {
                return QUEUE;
            }
            if("refer".equals(type)) {
                return REFER;
            }
            if("mainanumber".equals(type)) {
                return MAINANUMBER;
            }
            if("voicemail".equals(type)) {
                return VOICEMAIL;
            }
            return EXTENSION;
        }
    };

    private final long mInstantiationTime = System.currentTimeMillis();
    private final boolean mHasProfile;
    private final boolean mProfileAvailable;
    private final PresenceType mPresenceType;
    private final int mPosition;
    private final GeoPosition mGeoPosition;
    private final ArrayList<Call> mCalls = new ArrayList<Call>();
    private final String mExtension, mName, mProfileName, mProfileOperatorNote;
    private final Set<Message.MessageMethod> mSupportedMessageTypes;
    private final Date mProfileUntil;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    protected Presence(final JSONObject json) throws JSONException {
        this(json, PresenceType.fromText(json.optString("type", "extension")));
    }

    protected Presence(final JSONObject json, final PresenceType type) throws JSONException {
        mPresenceType = type;
        mExtension = json.getString("extension");
        mPosition = json.optInt("position", -1);
        mName = json.optString("name", "");
        mHasProfile = json.has("profile");
        mSupportedMessageTypes = new HashSet<Message.MessageMethod>();

        if(mHasProfile) {
            final JSONObject profile = json.optJSONObject("profile");
            mProfileName = profile.optString("description", "");
            if(profile.has("until") && !profile.isNull("until") && !"0000-00-00 00:00:00".equals(profile.getString("until"))) {
                try {
                    mProfileUntil = DATE_FORMAT.parse(profile.getString("until"));
                }
                catch(final ParseException e) {
                    throw new JSONException("Unable to parse date: " + e.getMessage());
                }
            }
            else {
                mProfileUntil = null;
            }

            mProfileAvailable = profile.optBoolean("available", true);
            mProfileOperatorNote = profile.optString("operatornote", "");
        }
        else {
            // Set these to defaults
            mProfileName = "";
            mProfileUntil = null;
            mProfileAvailable = true;
            mProfileOperatorNote = "";
        }

        if(json.has("geoposition")) {
            mGeoPosition = new GeoPosition(json.getJSONObject("geoposition"));
        }
        else {
            mGeoPosition = null;
        }

        if(json.has("calls")) {
            final JSONArray calls = json.optJSONArray("calls");

            for(int call = 0; call < calls.length(); call++) {
                mCalls.add(new Call(calls.getJSONObject(call)));
            }
        }

        if(json.has("canreceive")) {
            final JSONArray methods = json.getJSONArray("canreceive");

            String method;
            for(int m = 0; m < methods.length(); m++) {
                method = methods.getString(m);

                if("sms".equals(method)) {
                    mSupportedMessageTypes.add(Message.MessageMethod.SMS);
                }
                else if("im".equals(method)) {
                    mSupportedMessageTypes.add(Message.MessageMethod.IM);
                }
            }
        }
    }

    /**
     * Get the extension of the line.
     * 
     * @return The extension of the line.
     */
    public String getExtension() {
        return mExtension;
    }

    /**
     * Check if the line supports the given message method.
     * 
     * @param checkMethod The {@link Message.MessageMethod} to check for.
     * @return <b>true</b> if the line supports the given method, <b>false</b> otherwise.
     */
    public boolean supportsMessageMethod(final Message.MessageMethod checkMethod) {
        return mSupportedMessageTypes.contains(checkMethod);
    }

    /**
     * Get whether the line is available for calls or not.
     * 
     * @return The availability status.
     */
    public boolean isAvailable() {
        return mProfileAvailable;
    }

    /**
     * Get the position of the line in the queue. -1 if no position was given.
     * 
     * @return The position of the line in the queue.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Get the name of the line.
     * 
     * @return The name of the line.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get whether the line has a profile.
     * 
     * @return <b>true</b> if the line has a profile.
     */
    public boolean hasProfile() {
        return mHasProfile;
    }

    /**
     * Get the profile description.
     * 
     * @return The profile description.
     */
    public String getProfileDescription() {
        return mProfileName;
    }

    /**
     * Get the profile's operator note.
     * 
     * @return The operator note.
     */
    public String getProfileOperatorNote() {
        return mProfileOperatorNote;
    }

    /**
     * Get the {@link Date} when the profile becomes inactive.
     * 
     * @return When the profile toggles off.
     */
    public Date getProfileUntil() {
        return mProfileUntil;
    }

    /**
     * Get the type of line for which this presence was fetched.
     * 
     * @return The active line.
     */
    public PresenceType getPresenceType() {
        return mPresenceType;
    }

    /**
     * Get an unmodifiable list of all the calls this line has in progress. Use a
     * new fetch of presence to get a new up-to-date list.
     * 
     * @return A list of calls in progress.
     */
    public List<Call> getCalls() {
        return Collections.unmodifiableList(mCalls);
    }

    /**
     * Return the {@link GeoPosition} of the line.
     * 
     * @return The line's {@link GeoPosition}.
     */
    public GeoPosition getGeoPosition() {
        return mGeoPosition;
    }

    /**
     * Check if a geoposition was reported for the line.
     * 
     * @return <b>true</b> if the presence contains a {@link GeoPosition}.
     */
    public boolean hasGeoPosition() {
        return mGeoPosition != null;
    }

    /**
     * Get the instantiation time of this {@link Presence}.
     * 
     * @return The time the object was created.
     */
    public long getTimestamp() {
        return mInstantiationTime;
    }

    /**
     * Enumeration used by a {@link Presence.Call} for the direction of the call.
     */
    public static enum Direction {
        IN, OUT, UNKNOWN;

        private static Direction fromText(final String direction) {
            if("in".equals(direction)) {
                return Direction.IN;
            }
            if("out".equals(direction)) {
                return Direction.OUT;
            }
            return Direction.UNKNOWN;
        }
    }

    /**
     * Enumeration for a {@link Presence.Call}'s current status.
     */
    public static enum LineStatus {
        UP, RINGING, UNKNOWN;

        private static LineStatus fromText(final String status) {
            if("up".equals(status)) {
                return LineStatus.UP;
            }
            if("ring".equals(status)) {
                return LineStatus.RINGING;
            }
            if("ringing".equals(status)) {
                return LineStatus.RINGING;
            }
            return LineStatus.UNKNOWN;
        }
    }

    /**
     * Class representing a call in progress on the line.
     * 
     */
    public static final class Call implements Serializable {

        private static final long serialVersionUID = 3180218783523504817L;
        private final LineStatus mLineStatus;
        private final Direction mDirection;
        private final String mCallerId;

        private Call(final JSONObject json) {
            mCallerId = json.isNull("callerid") ? "unknown" : json.optString("callerid", "unknown");
            mLineStatus = LineStatus.fromText(json.optString("linestatus", "unknown"));
            mDirection = Direction.fromText(json.optString("direction", "unknown"));
        }

        /**
         * Get the caller id of the call.
         * 
         * @return The caller id.
         */
        public String getCallerId() {
            return mCallerId;
        }

        /**
         * Get the {@link Presence.LineStatus} of the call.
         * 
         * @return The status of the line.
         */
        public LineStatus getLineStatus() {
            return mLineStatus;
        }

        /**
         * Get the {@link Presence.Direction} of the call.
         * 
         * @return The call's direction.
         */
        public Direction getDirection() {
            return mDirection;
        }
    }
}
