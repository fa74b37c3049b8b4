package se.valtatix.homeapiclient.dao;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a profile.
 * 
 */
public final class Profile implements Serializable {

    private static final long serialVersionUID = 7572169043604128455L;
    private static final String LOCALE = "UTF-8";

    private final String mAnumber;

    /**
     * Class that can be used to activate a profile.
     * 
     */
    public static final class Activation implements Serializable {

        private static final long serialVersionUID = -8105133842157525675L;
        private final String mAnumber;
        private final int mPlusId;
        private final AtomicReference<String> mUntilRef = new AtomicReference<String>(null);
        private final AtomicReference<String> mOperatorNoteRef = new AtomicReference<String>(null);

        /**
         * Construct a new {@link Activation} for the given {@link Profile}.
         * 
         * @param profile The {@link Profile} that you want to activate.
         */
        public Activation(final Profile profile) {
            mAnumber = profile.getAnumber();
            mPlusId = profile.getPlusid();
        }

        /**
         * Construct a new {@link Activation} using the given anumber and plusid.
         * 
         * @param anumber The anumber for which the profile belongs.
         * @param plusid The plus id of the profile to activate.
         */
        public Activation(final String anumber, final int plusid) {
            mAnumber = anumber;
            mPlusId = plusid;
        }

        /**
         * Set the profile time to be indefinite.
         * 
         * @return The activation object this method was invoked on.
         */
        public Activation setIndefinite() {
            mUntilRef.set("0000-00-00 00:00");

            return this;
        }

        /**
         * Set the end date for the profile.
         * 
         * @param until The date the profile should end.
         * @return The activation object this method was invoked on.
         */
        public Activation setEnd(final Date until) {
            mUntilRef.set(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(until));

            return this;
        }

        /**
         * Set the operator note for the profile.
         * 
         * @param operatornote The string to add as operator note.
         * @return The activation object this method was invoked on.
         */
        public Activation setOperatorNote(final String operatornote) {
            mOperatorNoteRef.set(operatornote);

            return this;
        }

        /**
         * Converts the activation object into a ProfileActivate-request compatible string.
         * 
         * @return The activation string version.
         */
        public String toActivateRequest() throws UnsupportedEncodingException {
            final String until = mUntilRef.get();
            final String note = mOperatorNoteRef.get();
            final StringBuilder action = new StringBuilder("/Profile.action?activate");

            if(mAnumber != null) {
                action.append("&anumber=").append(mAnumber);
            }

            action.append("&plusid=").append(mPlusId);

            if(until != null) {
                action.append("&until=").append(URLEncoder.encode(until, LOCALE));
            }

            if(note != null) {
                action.append("&operatornote=").append(URLEncoder.encode(note, LOCALE));
            }

            return action.toString();
        }

        /**
         * Converts the activation object into a ProfileUpdate-request compatible string.
         * 
         * @return The description request string.
         */
        public String toUpdateRequest() throws UnsupportedEncodingException {
            final String note = mOperatorNoteRef.get();
            final StringBuilder action = new StringBuilder("/Profile.action?update");

            if(mAnumber != null) {
                action.append("&anumber=").append(mAnumber);
            }

            if(note != null) {
                action.append("&operatornote=").append(URLEncoder.encode(note, LOCALE));
            }

            return action.toString();
        }
    }

    protected enum ActivationSource {
        MANUAL, CALENDAR, UNKNOWN;

        private static ActivationSource fromText(final String source) {
            if("manual".equals(source)) {
                return MANUAL;
            }
            if("calendar".equals(source)) {
                return CALENDAR;
            }
            return UNKNOWN;
        }
    }

    private final List<Login> logins = new ArrayList<Profile.Login>();
    private final ActivationSource activationsource;
    private final boolean active;
    private final String busyredirect;
    private final ProfileDuration profileDuration;
    private final boolean available;
    private final int delay;
    private final String delayedredirect;
    private final String description;
    private final String errorredirect;
    private final boolean normal;
    private final String operatornote, currentoperatornote;
    private final int plusid;
    private final int profileid;
    private final String redirect;
    private final String tandem;
    private final Date activeUntil;

    protected Profile(final JSONObject profile, final String anumber) throws JSONException {
        mAnumber = anumber;

        if(profile.has("activationsource")) {
            activationsource = ActivationSource.fromText(profile.getString("activationsource"));
        }
        else {
            activationsource = ActivationSource.UNKNOWN;
        }

        profileid = profile.getInt("profileid");
        plusid = profile.getInt("plusid");
        delay = profile.getInt("delay");
        active = profile.getBoolean("active");
        normal = profile.getBoolean("normal");
        available = profile.optBoolean("available");
        busyredirect = profile.isNull("busyredirect") ? null : profile.getString("busyredirect");
        delayedredirect = profile.isNull("delayedredirect") ? null : profile.getString("delayedredirect");
        description = profile.getString("description");
        errorredirect = profile.isNull("errorredirect") ? null : profile.getString("errorredirect");
        operatornote = !profile.isNull("operatornote") ? profile.getString("operatornote") : "";
        currentoperatornote = !profile.isNull("currentoperatornote") ? profile.getString("currentoperatornote") : "";
        redirect = profile.isNull("redirect") ? null : profile.getString("redirect");
        tandem = profile.getString("tandem");

        if(active && !profile.isNull("active_until")) {
            try {
                activeUntil = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(profile.getString("active_until"));
            }
            catch(final ParseException e) {
                throw new JSONException("Unable to parse date: " + e.getMessage());
            }
        }
        else {
            activeUntil = null;
        }

        try {
            profileDuration = HomeJSONParser.parseDefaultDuration(profile.getString("defaultduration"));
        }
        catch(final IOException e) {
            throw new JSONException("Unable to parse date: " + e.getMessage());
        }

        final JSONArray loginarray = profile.getJSONArray("logins");
        for(int loginNumber = 0; loginNumber < loginarray.length(); loginNumber++) {
            logins.add(new Login(loginarray.getJSONObject(loginNumber)));
        }
    }

    @Override
    public String toString() {
        final StringWriter sw = new StringWriter();
        sw.append("activationsource: " + activationsource);
        sw.append(" / active: " + String.valueOf(active));
        sw.append(" / busyredirect: " + busyredirect);
        sw.append(" / defaultduration: " + profileDuration);
        sw.append(" / available: " + available);
        sw.append(" / delay: " + delay);
        sw.append(" / delayedredirect: " + delayedredirect);
        sw.append(" / description: " + description);
        sw.append(" / errorredirect: " + errorredirect);
        sw.append(" / logins: {");
        for(int i = 0; i < logins.size(); i++) {
            sw.append((i > 0 ? ", " : "") + logins.get(i));
        }
        sw.append("} / normal: " + normal);
        sw.append(" / operatornote: " + operatornote);
        sw.append(" / plusid: " + plusid);
        sw.append(" / profileid: " + profileid);
        sw.append(" / redirect: " + redirect);
        sw.append(" / tandem: " + tandem);

        return sw.toString();
    }

    /**
     * Get the anumber for which this profile applies.
     * 
     * @return The anumber.
     */
    public String getAnumber() {
        return mAnumber;
    }

    /**
     * Get the source of the activation of the profile.
     * 
     * @return The activation source of the profile.
     */
    public ActivationSource getActivationsource() {
        return activationsource;
    }

    /**
     * Check if the profile is active.
     * 
     * @return <b>true</b> if the profile is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Get the time when the active profile expires.
     * 
     * @return The time when the profile expires, or {@code null} if none was given.
     * @throws IllegalStateException If the profile is not active.
     */
    public Date getActiveUntil() {
        if(!isActive()) {
            throw new IllegalStateException("The profile is not active");
        }

        return activeUntil;
    }

    /**
     * Check if the profile is available.
     * 
     * @return <b>true</b> if the profile is available.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * When the profile is busy, the number to redirect to.
     * 
     * @return The busy redirect.
     */
    public String getBusyredirect() {
        return busyredirect;
    }

    /**
     * Get the default duration of the profile.
     * 
     * @return The profile's default duration.
     */
    public ProfileDuration getDuration() {
        return profileDuration;
    }

    /**
     * Get the delay of the profile.
     * 
     * @return The delay.
     */
    public int getDelay() {
        return delay;
    }

    /**
     * The number to forward to, when there is a delay/noanswer.
     * 
     * @return The redirect number.
     */
    public String getDelayedredirect() {
        return delayedredirect;
    }

    /**
     * Get the profile description.
     * 
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the number to redirect on error.
     * 
     * @return The error redirect number.
     */
    public String getErrorredirect() {
        return errorredirect;
    }

    /**
     * Get a list of all the logins the profile has.
     * 
     * @return The profile's list of logins.
     */
    public List<Login> getLogins() {
        return logins;
    }

    /**
     * Check if the profile is the 'normal' profile. (Back-to-normal profile)
     * 
     * @return <b>true</b> if the profile is normal.
     */
    public boolean isNormal() {
        return normal;
    }

    /**
     * Get the profile's operator note.
     * 
     * @return The operator note.
     */
    public String getOperatornote() {
        return operatornote;
    }

    /**
     * Get the current operatornote.
     * 
     * @return The current operatornote.
     */
    public String getCurrentOperatornote() {
        return currentoperatornote;
    }

    /**
     * Get the plusid.
     * 
     * @return The plusid
     */
    public int getPlusid() {
        return plusid;
    }

    /**
     * Get the profileid.
     * 
     * @return The profileid.
     */
    public int getProfileid() {
        return profileid;
    }

    /**
     * Get the default redirect of the profile.
     * 
     * @return The redirect.
     */
    public String getRedirect() {
        return redirect;
    }

    /**
     * Get the tandem of the profile.
     * 
     * @return The tandem.
     */
    public String getTandem() {
        return tandem;
    }

    /**
     * Class representing a login attached to a profile.
     * 
     */
    public static final class Login implements Serializable {

        private static final long serialVersionUID = 3957198539917467055L;

        enum Type {
            CALLGROUP, QUEUE
        }

        /**
         * Enumeration for the direction on the login.
         * 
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

        private final Direction direction;
        private final String name;
        private final Type type;

        private Login(final JSONObject login) throws JSONException {
            if(login.has("queue")) {
                type = Type.QUEUE;
                name = login.getString("queue");
            }
            else if(login.has("callgroup")) {
                type = Type.CALLGROUP;
                name = login.getString("callgroup");
            }
            else {
                throw new JSONException("Neither queue- nor callgroup-name set!");
            }
            direction = Direction.fromText(login.getString("direction"));
        }

        /**
         * Returns the direction of the login.
         * 
         * @return The login's direction.
         */
        public Direction getDirection() {
            return direction;
        }

        /**
         * Get the name of the queue/callgroup. (Depending on the type)
         * 
         * @return The queue/callgroup name.
         */
        public String getName() {
            return name;
        }

        /**
         * Get the type of the login.
         * 
         * @return The login's type.
         */
        public Type getType() {
            return type;
        }

        @Override
        public String toString() {
            return name + " / type: " + type + " / direction: " + direction;
        }
    }
}
