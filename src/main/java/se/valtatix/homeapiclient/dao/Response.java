package se.valtatix.homeapiclient.dao;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link Response} class is the base class for responses received from the Home API.<br>
 * Responses can be of the following types:
 * <ul>
 * <li>{@link Response.LoginBundleResponse}</li>
 * <li>{@link Response.RoamingCutOffResponse}</li>
 * </ul>
 * The {@link Response} objects are constructed from {@link JSONObject}s, whose contents are parsed with the {@link HomeJSONParser}-class.
 * 
 */
public class Response {

    public static final int RC_OK = 200;

    private int responseCode;
    private String responseText;

    /**
     * Construct new Response-objects.
     * 
     * @param jsonObject The JSONObject from which to build the Response-object.
     * @throws JSONException If the construction of a Response-object throws an error.
     */
    public Response(final JSONObject jsonObject) throws JSONException {
        try {
            responseCode = jsonObject.getInt("responsecode");
        }
        catch(final JSONException e) {
            responseCode = 0;
        }

        try {
            responseText = jsonObject.getString("responsetext");
        }
        catch(final JSONException e) {
            responseText = null;
        }
    }

    /**
     * Http response code given by the API.
     * 
     * @return int Http response code
     */
    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * Get the responsetext, this is the API-message received from the API.
     * 
     * @return String the response-message received from the API.
     */
    public String getResponseText() {
        return responseText;
    }

    /**
     * Object created for the responses of a login bundle, which consist of more items, all of them received in one response.
     * 
     */
    public static final class LoginBundleResponse extends Response {

        private final Account mAccount;
        private final Set<Feature> mFeatures;
        private final SIPCredentials mSIPCredentials;
        private final List<Profile> mProfiles;
        private final Calendar mCalendar;
        private final List<Voicemail> mVoicemails;

        /**
         * Construct a new {@link LoginBundleResponse}.
         * 
         * @param json The {@link JSONObject} the response is built from.
         * @throws JSONException If the json passed to the method is in an un-parseable format.
         */
        public LoginBundleResponse(final JSONObject json) throws JSONException {
            super(json);

            if(loginSuccessful()) {
                mAccount = HomeJSONParser.parseAccount(json.getJSONObject("information"));
                mFeatures = HomeJSONParser.parseHasFeatures(json);
                mSIPCredentials = HomeJSONParser.parseSIPCredentials(json.getJSONObject("sipcredentials"));
                mProfiles = HomeJSONParser.parseProfiles(json.getJSONObject("profiles").getJSONArray("profiles"));
                mCalendar = HomeJSONParser.parseCalendar(json.getJSONObject("scheduledevents"));
                mVoicemails = HomeJSONParser.parseVoicemails(json.getJSONObject("voicemails").getJSONArray("voicemails"));
            }
            else {
                mAccount = null;
                mFeatures = null;
                mSIPCredentials = null;
                mProfiles = null;
                mCalendar = null;
                mVoicemails = null;
            }
        }

        /**
         * Check if the response-code was 200. If it was, returns {@code true}.
         * 
         * @return {@code true} if the response code was 200, otherwise {@code false}.
         */
        public boolean loginSuccessful() {
            return getResponseCode() == RC_OK;
        }

        /**
         * Get the {@link Account}-object from the response.
         * 
         * @return The account object or {@code null} if login was unsuccessful.
         */
        public Account getAccount() {
            return mAccount;
        }

        /**
         * Get the {@link Feature}-set from the response.
         * 
         * @see Feature
         * 
         * @return The set of {@link Feature}s from the response.
         */
        public Set<Feature> getFeatures() {
            return mFeatures;
        }

        /**
         * Get the {@link SIPCredentials} from the login response.
         * 
         * @return The newly assigned SIP-credentials from the login process.
         */
        public SIPCredentials getSIPCredentials() {
            return mSIPCredentials;
        }

        /**
         * Get a list of all the {@link Profile}s found in the login response.
         * 
         * @return A list of all the profiles in the response.
         */
        public List<Profile> getProfiles() {
            return mProfiles;
        }

        /**
         * Get the {@link Calendar}-object contained in the response.
         * 
         * @see Calendar
         * 
         * @return The {@link Calendar}-object.
         */
        public Calendar getCalendar() {
            return mCalendar;
        }

        /**
         * Get a list of all the voicemail-objects received.
         * 
         * @return A list of all the {@link Voicemail}-objects contained in the response.
         */
        public List<Voicemail> getVoicemails() {
            return mVoicemails;
        }
    }

    /**
     * Object used to catch the response when attempting to change the roaming cut-off on an account.
     * 
     */
    public static final class RoamingCutOffResponse extends Response {

        private final boolean mWasActivated, mWasDeactivated;

        /**
         * Constructs a new {@link RoamingCutOffResponse}.
         * 
         * @param json The {@link JSONObject} for which to build the response.
         * @throws JSONException If there was a problem parsing the response {@link JSONObject}.
         */
        public RoamingCutOffResponse(final JSONObject json) throws JSONException {
            super(json);

            final String cutoff = json.optString("cutoff", "error");

            if("activated".equals(cutoff)) {
                mWasActivated = true;
                mWasDeactivated = false;
            }
            else if("deactivated".equals(cutoff)) {
                mWasDeactivated = true;
                mWasActivated = false;
            }
            else {
                mWasDeactivated = false;
                mWasActivated = false;
            }
        }

        /**
         * Check if the response stated that roaming cut-off was activated.
         * 
         * @return <b>true</b> upon response that cut-off was activated, <b>false</b> otherwise.
         */
        public boolean wasActivated() {
            return mWasActivated;
        }

        /**
         * Check if the response stated that the roaming cut-off was deactivated.
         * 
         * @return <b>true</b> upon response that cut-off was deactivated.
         */
        public boolean wasDeactivated() {
            return mWasDeactivated;
        }
    }
}
