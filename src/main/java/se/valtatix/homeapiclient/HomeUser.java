/*
 * Binds one set of credentials, an optional language and a feature identifier to a HomeClient, and
 * exposes the client's operations as methods on the user. Almost every method forwards to the
 * matching HomeClient call with this object as the first argument, so the client can read the
 * username, password and language from here for each request. The login methods store credentials
 * first and then record the outcome in an atomic flag that logout clears. Contact listing and
 * presence calls require a feature identifier other than UNKNOWN, because its name is sent with
 * those requests.
 */
package se.valtatix.homeapiclient;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.HomeClient.ReportReason;
import se.valtatix.homeapiclient.dao.APN;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Calendar;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.ContactTemplate;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.homeapiclient.dao.Customer;
import se.valtatix.homeapiclient.dao.DataUsage;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.LDAPEntryJSON;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.homeapiclient.dao.Presence;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.Response;
import se.valtatix.homeapiclient.dao.Response.LoginBundleResponse;
import se.valtatix.homeapiclient.dao.Response.RoamingCutOffResponse;
import se.valtatix.homeapiclient.dao.RoamingCutOff;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.homeapiclient.dao.Transfer;
import se.valtatix.homeapiclient.dao.VideoRelay;
import se.valtatix.homeapiclient.dao.Voicemail;

/**
 * 
 * The HomeUser object is a representation of a user to be used together with {@link HomeClient}.
 */
public final class HomeUser {

    /**
     * Identifies the calling application kind. Each constant carries the lowercase name that
     * getAllContacts and getPresence pass to the client. UNKNOWN is the default, and those calls
     * reject it with IllegalStateException.
     */
    public enum FeatureIdentifier {
        DESKTOP("ida"),
        OPERATOR("lisa"),
        ANDROID("android"),
        IPHONE("iphone"),
        BLF("blf"),
        UNKNOWN("unknown");

        private final String mFeatureName;

        private FeatureIdentifier(String featureName) {
            mFeatureName = featureName;
        }

        /**
         * The name of this feature as sent to the server.
         * @return the feature name
         */
        public String getFeatureName() {
            return mFeatureName;
        }
    }

    /**
     * The username of the user.
     */
    private String username;

    /**
     * The password of the user.
     */
    private String password;

    /**
     * The language of the user.
     */
    private String language;

    /**
     * Identifies the app feature in use; must be set before fetching contacts or presence.
     */
    private FeatureIdentifier mFeatureIdentifier = FeatureIdentifier.UNKNOWN;

    /**
     * Holds the result of the last login.
     */
    private AtomicBoolean mHasLoggedIn = new AtomicBoolean(false);

    /**
     * Stored here and exposed through getUseInternalService. It defaults to false and only
     * setUseInternalService changes it.
     */
    private boolean useInternalService = false;

    /**
     * Client that performs every request. It is the instance returned by getHomeClient and the one
     * that logout shuts down.
     */
    private HomeClient homeClient;

    /**
     * Credentials are kept exactly as passed, untrimmed and possibly null. A null username or
     * password makes login() and loginBundled(Feature[]) throw until setCredentials or a
     * credential-taking login supplies them.
     */
    public HomeUser(String username, String password, HomeClient homeClient) {
        this.username = username;
        this.password = password;
        this.homeClient = homeClient;
    }

    /**
     * Leaves username, password and language null. Credentials must be supplied before login() or
     * loginBundled(Feature[]) can do anything but throw.
     */
    public HomeUser(HomeClient homeClient) {
        this.homeClient = homeClient;
    }

    /**
     * Set or change credentials to be used for subsequent requests.
     * @param username
     * @param password
     */
    public void setCredentials(String username, String password) {
        // Does not touch the login flag, so hasLoggedIn keeps reporting the previous outcome until
        // the next login or logout.
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Check that login was successful.
     * @return boolean true if login was successful.
     */
    public boolean hasLoggedIn() {
        return mHasLoggedIn.get();
    }

    /**
     *
     * @param featureIdentifier that identifies the app feature currently used, e.g. "android" or "lisa"
     * @throws IllegalArgumentException if featureIdentifier is null.
     */
    public void setFeatureIdentifier(FeatureIdentifier featureIdentifier) {
        // Null is refused so that the contact and presence methods can call getFeatureName on this
        // field after comparing it with UNKNOWN.
        if (featureIdentifier == null) {
            throw new IllegalArgumentException("The feature must not be null");
        }
        this.mFeatureIdentifier = featureIdentifier;
    }

    public boolean activateProfile(Profile.Activation profileActivation) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.activateProfile(this, profileActivation);
    }

    public boolean updateProfile(Profile.Activation profileActivation) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.updateProfile(this, profileActivation);
    }

    public List<Contact> getAllContacts() throws HomeClientAuthenticationException, HomeClientException {
        // Fails before any request is made, because the feature name is a required argument of the
        // client call and UNKNOWN counts as not set. The other getAllContacts overloads repeat
        // this guard.
        if (mFeatureIdentifier == FeatureIdentifier.UNKNOWN) {
            throw new IllegalStateException("Feature identifier must be set");
        }
        return homeClient.getAllContacts(this, mFeatureIdentifier.getFeatureName());
    }

    public List<Contact> getAllContacts(Date modifiedAfter) throws HomeClientAuthenticationException, HomeClientException {
        if (mFeatureIdentifier == FeatureIdentifier.UNKNOWN) {
            throw new IllegalStateException("Feature identifier must be set");
        }
        return homeClient.getAllContacts(this, modifiedAfter, mFeatureIdentifier.getFeatureName());
    }

    public List<Contact> getAllContacts(boolean alsoSharedOperators) throws HomeClientAuthenticationException, HomeClientException {
        if (mFeatureIdentifier == FeatureIdentifier.UNKNOWN) {
            throw new IllegalStateException("Feature identifier must be set");
        }
        return homeClient.getAllContacts(this, alsoSharedOperators, mFeatureIdentifier.getFeatureName());
    }

    /**
     * Combines both filters. Each getAllContacts overload maps onto a HomeClient.getAllContacts
     * overload, with the feature name appended as the last argument.
     */
    public List<Contact> getAllContacts(boolean alsoSharedOperators, Date modifiedAfter)
            throws HomeClientAuthenticationException, HomeClientException {
        if (mFeatureIdentifier == FeatureIdentifier.UNKNOWN) {
            throw new IllegalStateException("Feature identifier must be set");
        }
        return homeClient.getAllContacts(this, alsoSharedOperators, modifiedAfter, mFeatureIdentifier.getFeatureName());
    }

    public List<CDR> getCDRs() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getCDRs(this);
    }

    public List<Voicemail> getVoicemails() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getVoicemails(this);
    }

    public boolean deleteVoicemail(Voicemail voicemail) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.deleteVoicemail(this, voicemail);
    }

    public List<Voicemail> getVoicemails(String anumber) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getVoicemails(this, anumber);
    }
    
    public List<String> getSharedVoicemailNumbers() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getSharedVoicemailNumbers(this);
    }

    public byte[] getVoicemailAudio(Voicemail voicemail) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getVoicemailAudio(this, voicemail);
    }

    /**
     * Returns a builder bound to this user. No feature identifier is passed here, unlike
     * getAllContacts.
     */
    public ContactQueryBuilder queryContacts() {
        return homeClient.queryContacts(this);
    }

    public Profile getProfile(int plusId) throws HomeClientAuthenticationException, HomeClientException {
        // Fetches the full profile list from the server on every call and scans it in order. The
        // first profile whose plusid equals plusId is returned.
        List<Profile> profiles = getProfiles();
        for (Profile profile : profiles) {
            if (profile.getPlusid() == plusId) {
                return profile;
            }
        }
        // Reached when no profile matches, including when the list is empty. For example,
        // getProfile(7) against profiles with plusids 3 and 5 throws with the message "PlusID '7'
        // does not exist".
        throw new HomeClientException("PlusID '" + plusId + "' does not exist");
    }

    public List<Profile> getProfiles() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getProfiles(this);
    }

    public List<Profile> getProfiles(String extension) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getProfiles(this, extension);
    }

    public Account getAccount() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getAccount(this);
    }

    public List<Setting> getSettings() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getSettings(this);
    }

    public SIPCredentials getSIPCredentials() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getSIPCredentials(this);
    }

    public Map<String, Presence> getPresence() throws HomeClientAuthenticationException, HomeClientException {
        // Same guard as getAllContacts, with its own message. Presence is requested for the
        // current feature name.
        if (mFeatureIdentifier == FeatureIdentifier.UNKNOWN) {
            throw new IllegalStateException("Feature identifier must be set before calling getPresence");
        }
        return homeClient.getPresence(this, mFeatureIdentifier.getFeatureName());
    }

    public RoamingCutOff getRoamingCutOff() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getRoamingCutOff(this);
    }

    public boolean resetRoamingCutOff() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.resetRoamingCutOff(this);
    }

    public RoamingCutOffResponse toggleRoamingCutOff() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.toggleRoamingCutOff(this);
    }

    public DataUsage getDataUsage() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getDataUsage(this);
    }

    /**
     * These overloads leave the image size to the client. The width and height overloads below
     * pass explicit dimensions.
     */
    public byte[] getDataUsageChartDay(boolean invertFont) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getDataUsageChartDay(this, invertFont);
    }

    public byte[] getDataUsageChartMonth(boolean invertFont) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getDataUsageChartMonth(this, invertFont);
    }

    public byte[] getDataUsageChartDay(int width, int height, boolean invertFont) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getDataUsageChartDay(this, width, height, invertFont);
    }

    public byte[] getDataUsageChartMonth(int width, int height, boolean invertFont) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getDataUsageChartMonth(this, width, height, invertFont);
    }

    public boolean saveSetting(Setting setting) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.saveSetting(this, setting);
    }

    public boolean sendGeoLocation(double latitude, double longitude, int accuracy) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.sendGeoLocation(this, latitude, longitude, accuracy);
    }

    /**
     * Returns the client's transfer object for this user. It declares no checked exceptions.
     */
    public Transfer newTransfer() {
        return homeClient.newTransfer(this);
    }

    /**
     * Passes empty strings for version and creationTime.
     */
    public boolean report(String message, String instanceid, ReportReason reason) {
        return report(message, instanceid, reason, "", "");
    }

    public boolean report(String message, String instanceid, ReportReason reason, String version, String creationTime) {
        // Declares no checked exceptions, so a failure shows up only as the boolean result or as
        // an unchecked exception. instanceid is passed ahead of message in the client call.
        return homeClient.report(this, instanceid, message, reason, version, creationTime);
    }

    public boolean dumpData(String identifier, JSONObject payload) throws HomeClientAuthenticationException, HomeClientException {
        // Always tags the payload with the fixed format name "json".
        return homeClient.dumpData(this, identifier, "json", payload);
    }

    public boolean hangupCall() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.hangupCall(this);
    }

    public boolean hasFeature(Feature feature) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.hasFeature(this, feature);
    }

    public Set<Feature> hasFeatures(Feature... features) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.hasFeatures(this, features);
    }

    public Map<String, List<Profile>> getOpeningHourProfiles() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getOpeningHourProfiles(this);
    }

    /**
     * Logs this user in.
     * @return true if the HomeUser is logged in successfully, otherwise false
     * @throws HomeClientException if username or password is missing or the login cannot be performed. See
     * {@link HomeClientException#getMessage} and {@link HomeClientException#getCause} for more information.
     */
    public boolean login() throws HomeClientException {
        // This is only a null check: empty strings pass and are left to the server to accept or
        // reject.
        if (username != null && password != null) {
            // The flag is overwritten with the server's answer, so a failed login after a
            // successful one makes hasLoggedIn return false. If the client throws, the flag keeps
            // its previous value.
            mHasLoggedIn.set(homeClient.login(this));
            return mHasLoggedIn.get();
        }
        // Thrown without contacting the server and without changing the login flag.
        throw new HomeClientException("Missing username and/or password");
    }

    /**
     * Logs this user in with the given credentials and language.
     * @return true if the HomeUser is logged in successfully, otherwise false
     * @throws HomeClientException if the login cannot be performed. See
     * {@link HomeClientException#getMessage} and {@link HomeClientException#getCause} for more information.
     */
    public boolean login(String username, String password, String language) throws HomeClientException {
        // Null becomes an empty string and other values are trimmed, so this overload never
        // triggers the missing-credentials exception in login(). For example, " alice " is stored
        // as "alice".
        this.username = username != null ? username.trim() : "";
        this.password = password != null ? password.trim() : "";
        // Language is stored as given and may be null. The two-argument overload passes null,
        // which clears any language set earlier.
        this.language = language;
        return login();
    }

    /**
     * Logs this user in with the given credentials.
     * @return true if the HomeUser is logged in successfully, otherwise false
     * @throws HomeClientException if the login cannot be performed. See
     * {@link HomeClientException#getMessage} and {@link HomeClientException#getCause} for more information.
     */
    public boolean login(String username, String password) throws HomeClientException {
        // Delegates with a null language, so after this call getLanguage returns null.
        return login(username, password, null);
    }

    /**
     * Uses the same credential check as login(). Here the client returns a bundle, its
     * loginSuccessful value becomes the flag, and the bundle goes back to the caller with the
     * results for the requested features.
     */
    public LoginBundleResponse loginBundled(Feature[] features) throws HomeClientException {
        if (username != null && password != null) {
            LoginBundleResponse loginBundle = homeClient.loginBundled(this, features);
            mHasLoggedIn.set(loginBundle.loginSuccessful());
            return loginBundle;
        }
        throw new HomeClientException("Missing username and/or password");
    }

    /**
     * Unlike login(String, String, String), this stores credentials as given, without trimming or
     * replacing null. A null argument therefore makes loginBundled(features) throw.
     */
    public LoginBundleResponse loginBundled(String username, String password, Feature[] features) throws HomeClientException {
        this.username = username;
        this.password = password;
        return loginBundled(features);
    }

    public void logout() throws HomeClientException {
        // Cleared before the server is contacted, so hasLoggedIn returns false even if the logout
        // request throws.
        mHasLoggedIn.set(false);
        homeClient.logout(this);
        // Runs only when the client's logout returns without throwing. It shuts down the client
        // held by this user.
        homeClient.shutdown();
    }

    public List<APN> listAPN() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.listAPN(this);
    }

    public boolean call(String number, boolean onlyCallMex, boolean autoAnswer) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.call(this, number, onlyCallMex, autoAnswer);
    }
    
    public boolean callThroughMexa(String mexa, String number) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.callThroughMEXA(this, mexa, number);
    }

    public Calendar getCalendar() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getCalendar(this);
    }

    public boolean sendMessage(Message message) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.sendMessage(this, message);
    }

    public boolean sendSms(SMS sms) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.sendSms(this, sms);
    }


    public List<Message> getMessageLog(String bpart) throws HomeClientAuthenticationException, HomeClientException {
        // Defaults global to false. The chain of overloads ends in the three-argument form with
        // email set to null.
        return getMessageLog(bpart, false);
    }

    public List<Message> getMessageLog(String bpart, boolean global) throws HomeClientAuthenticationException, HomeClientException {
        return getMessageLog(bpart, null, global);
    }

    public List<Message> getMessageLog(String bpart, String email, boolean global) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getMessageLog(this, bpart, email, global);
    }

    public HomeClient getHomeClient() {
        return homeClient;
    }

    public boolean getUseInternalService() {
        return useInternalService;
    }

    public void setUseInternalService(boolean useInternalService) {
        this.useInternalService = useInternalService;
    }

    public String uploadContact(Contact contact, ContactUpdater contactUpdater) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.uploadContact(this, contact, contactUpdater);
    }

    public boolean deleteContact(Contact contact) throws HomeClientException, HomeClientAuthenticationException {
        return homeClient.deleteContact(this, contact);
    }

    public ContactTemplate getContactTemplate() throws HomeClientAuthenticationException, HomeClientException {
        // Defaults alsoSharedOperators to false.
        return getContactTemplate(false);
    }

    public ContactTemplate getContactTemplate(boolean alsoSharedOperators) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getContactTemplate(this, alsoSharedOperators);
    }

    public byte[] getContactAvatar(Contact contact) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.getContactAvatar(this, contact);
    }

    public List<Customer> getSharedOperators() throws HomeClientException, HomeClientAuthenticationException {
        return homeClient.getSharedOperatorCustomers(this);
    }

    public List<Integer> getAccessibleCustomers(int customerid) throws HomeClientException, HomeClientAuthenticationException {
        return homeClient.getAccessibleCustomers(this, customerid);
    }

    public List<SharedAccount> getSharedAccounts() throws HomeClientException, HomeClientAuthenticationException {
        return homeClient.getSharedAccounts(this);
    }

    public boolean isVersionSupported() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.isVersionSupported(this);
    }

    public VideoRelay requestVideoRelay() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.requestVideoRelay(this);
    }

    public VideoRelay requestVideoMirror() throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.requestVideoMirror(this);
    }

    public Response updateContactsLDAP(LDAPEntryJSON entry) throws HomeClientAuthenticationException, HomeClientException {
        return homeClient.updateContactsLDAP(this, entry);
    }

    public List<CDR> lastSpokeToAnum(String anumber, String operator, Date from,
            Date to) throws HomeClientAuthenticationException, HomeClientException {
        // Passes the number, operator and date range to the client unchanged.
        return homeClient.lastSpokeToAnum(this, anumber, operator, from, to);
    }
}
