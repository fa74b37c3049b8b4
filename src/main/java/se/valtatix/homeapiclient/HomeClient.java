/*
 * Abstract base for a client of a remote home service: it declares the operations a concrete
 * client must carry out for a HomeUser, and it tracks requests for observers. Subclasses are
 * expected to call notifyRequestStarted before each request and notifyRequestCompleted after it.
 * Those two calls move a shared counter up and down and pass the new value to every registered
 * observer. The two calls must come in pairs, or the outstanding count reported to observers
 * drifts for good. Failures surface as one of two unrelated checked exceptions, and most
 * operations declare both.
 */
package se.valtatix.homeapiclient;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
import se.valtatix.homeapiclient.dao.RoamingCutOff;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.homeapiclient.dao.Transfer;
import se.valtatix.homeapiclient.dao.VideoRelay;
import se.valtatix.homeapiclient.dao.Voicemail;

/**
 * The abstract operations declared without a modifier are package-private, so code outside this
 * package can reach only setUserAgent, the observer registration methods and the nested types.
 */
public abstract class HomeClient {
	public enum ReportReason {
		TIMER, USER_INITIATED, RUNTIME_ERROR, CRASH, ROLLOVER, LOGOUT, DEBUG_CRASH, UNKNOWN;

		/**
		 * Matches against toString(), which this enum does not override, so it is the constant
		 * name. The match is case-sensitive: "CRASH" gives CRASH, while "crash" or "Crash" gives
		 * UNKNOWN. A null text throws NullPointerException, because equals is called on it.
		 */
		public static ReportReason fromText(String text) {
			for (ReportReason rr : values())
				if (text.equals(rr.toString()))
					return rr;
			// Any text that matches no constant, including the name of no reason at all, ends up
			// here rather than throwing.
			return UNKNOWN;
		}
	}

	/**
	 * Every callback has an empty default body, so a subclass overrides only the events it cares
	 * about.
	 */
	public static abstract class HomeClientObserver {
		/*
		 * This is called BEFORE a request has been sent.
		 */
		public void requestStarted(String request, int numOutstanding) {
		}

		/*
		 * This is called AFTER a request has been completed.
		 */
		public void requestCompleted(String request, boolean success,
				int numOutstanding) {
		}

		/**
		 * notifyRequestCompleted calls this four-argument form. The default forwards to the
		 * three-argument version and drops the timing, so an observer that overrides only the
		 * older signature is still called.
		 */
		public void requestCompleted(String request, boolean success,
				int numOutstanding, long timeMs) {
			requestCompleted(request, success, numOutstanding);
		}

		/*
		 * This is called when registering and initialises the observer with
		 * the current number of outstanding requests.
		 */
		public void init(int numOutstanding) {
		}
	}

	/**
	 * Because the class is final, the protected constructors can be reached only from this
	 * package. Callers elsewhere can catch it but cannot create it.
	 */
	public final static class HomeClientException extends Exception {
		private static final long serialVersionUID = 1L;

		protected HomeClientException(String message) {
			super(message);
		}

		protected HomeClientException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Extends Exception directly, not HomeClientException, so a catch of one never catches the
	 * other. That is why operations list both. The getContactAvatar docs tie it to a re-login
	 * being needed.
	 */
	public final static class HomeClientAuthenticationException extends
			Exception {
		private static final long serialVersionUID = 1L;

		protected HomeClientAuthenticationException(String message) {
			super(message);
		}

		protected HomeClientAuthenticationException(String message,
				Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * The copy-on-write list lets the notify loops iterate a snapshot. An observer added or
	 * removed during a notification does not change that loop, and no
	 * ConcurrentModificationException is thrown.
	 */
	private final CopyOnWriteArrayList<HomeClientObserver> mHomeClientObservers = new CopyOnWriteArrayList<HomeClientObserver>();
	/**
	 * Requests started but not yet completed. The value is right only while every
	 * notifyRequestStarted is matched by exactly one notifyRequestCompleted.
	 */
	private final AtomicInteger mOutstandindRequests = new AtomicInteger(0);

	/**
	 * Increments before notifying, so observers see a count that includes this request. With
	 * nothing in flight, the observer receives 1.
	 */
	protected void notifyRequestStarted(String url) {
		int numRequests = mOutstandindRequests.incrementAndGet();
		for (HomeClientObserver hco : mHomeClientObservers)
			hco.requestStarted(url, numRequests);
	}

	/**
	 * Decrements before notifying, so the count excludes the finished request: 1 outstanding
	 * becomes 0 in the callback. A completion with no matching start would push the count below
	 * zero.
	 */
	protected void notifyRequestCompleted(String url, boolean success,
			long timeMs) {
		int numRequests = mOutstandindRequests.decrementAndGet();
		for (HomeClientObserver hco : mHomeClientObservers)
			hco.requestCompleted(url, success, numRequests, timeMs);
	}

	/**
	 * The observer is added before init runs. If another thread notifies in between, the observer
	 * can receive a request callback before init gives it the count.
	 */
	public final void addHomeClientObserver(HomeClientObserver homeClientObserver) {
		mHomeClientObservers.add(homeClientObserver);
		homeClientObserver.init(mOutstandindRequests.get());
	}

	/**
	 * Returns true only if the observer was registered. The list removes one occurrence, so an
	 * observer added twice is notified twice and needs two removals.
	 */
	public final boolean removeHomeClientObserver(HomeClientObserver homeClientObserver) {
		return mHomeClientObservers.remove(homeClientObserver);
	}

	// Overridable/defined functions.
	abstract void shutdown();

	// Specific functions
	abstract boolean activateProfile(HomeUser user, Profile.Activation action)
			throws HomeClientException, HomeClientAuthenticationException;

	/**
	 * Takes the same arguments as activateProfile. Any difference between the two lies in the
	 * implementations.
	 */
	abstract boolean updateProfile(HomeUser user, Profile.Activation action)
			throws HomeClientException, HomeClientAuthenticationException;

	/**
	 * Builds a HomeUser from credentials. The instance method that receives it is the one passed
	 * to every other operation here.
	 */
	abstract HomeUser createHomeUser(String username, String password)
			throws HomeClientException, HomeClientAuthenticationException;

	// DAO functions.
	abstract List<CDR> getCDRs(HomeUser user) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract List<Voicemail> getVoicemails(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract List<Voicemail> getVoicemails(HomeUser user, String number)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract List<String> getSharedVoicemailNumbers(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract byte[] getVoicemailAudio(HomeUser user, Voicemail voicemail)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract boolean deleteVoicemail(HomeUser user, Voicemail voicemail)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract List<Profile> getProfiles(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract List<Profile> getProfiles(HomeUser user, String number)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract Map<String, Presence> getPresence(HomeUser user, String featureIdentifier)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract Account getAccount(HomeUser user) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract Calendar getCalendar(HomeUser user) throws HomeClientException,
			HomeClientAuthenticationException;

	/**
	 * login, loginBundled and logout declare only HomeClientException, not the authentication
	 * exception that the data operations use.
	 */
	abstract boolean login(HomeUser user) throws HomeClientException;

	/**
	 * Takes an array of Feature values and returns a single LoginBundleResponse rather than a
	 * boolean.
	 */
	abstract Response.LoginBundleResponse loginBundled(HomeUser user,
			Feature[] features) throws HomeClientException;

	abstract void logout(HomeUser user) throws HomeClientException;

	abstract List<Setting> getSettings(HomeUser user)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract boolean saveSetting(HomeUser user, Setting setting)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract boolean sendSms(HomeUser user, SMS sms)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract boolean sendMessage(HomeUser user, Message msg)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * Declares no checked exceptions, unlike the request methods around it; queryContacts is the
	 * same.
	 */
	abstract Transfer newTransfer(HomeUser user);

	abstract boolean sendGeoLocation(HomeUser user, double latitude,
			double longitude, int precision)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * The only public abstract operation, so the only one a caller outside this package can reach
	 * on a HomeClient reference.
	 */
	public abstract void setUserAgent(String string);

	abstract boolean hangupCall(HomeUser user)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract boolean hasFeature(HomeUser user, Feature feature)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * Varargs: it accepts any number of features, including none, and returns them as a Set.
	 */
	abstract Set<Feature> hasFeatures(HomeUser user, Feature... features)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract Map<String, List<Profile>> getOpeningHourProfiles(HomeUser user)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * The four getAllContacts overloads cover each combination of the optional alsoSharedOperators
	 * flag and startTime; each also takes a featureIdentifier.
	 */
	abstract List<Contact> getAllContacts(HomeUser user, String featureIdentifier)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract List<Contact> getAllContacts(HomeUser user, Date startTime,
			String featureIdentifier) throws HomeClientAuthenticationException,
			HomeClientException;

	abstract List<Contact> getAllContacts(HomeUser user,
			boolean alsoSharedOperators, String featureIdentifier)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract List<Contact> getAllContacts(HomeUser user,
			boolean alsoSharedOperators, Date startTime, String featureIdentifier)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract ContactQueryBuilder queryContacts(HomeUser user);

	/**
	 * Returns a String rather than the boolean used by the other write operations. Takes the
	 * ContactUpdater alongside the Contact.
	 */
	abstract String uploadContact(HomeUser user, Contact contact,
			ContactUpdater updater) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract SIPCredentials getSIPCredentials(
			HomeUser user) throws HomeClientAuthenticationException,
			HomeClientException;

	abstract List<APN> listAPN(HomeUser user)
			throws HomeClientAuthenticationException, HomeClientException;

	abstract boolean call(HomeUser user, String number, boolean onlyCallMex,
			boolean autoAnswer) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract boolean callThroughMEXA(HomeUser user, String mexa, String number)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract RoamingCutOff getRoamingCutOff(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract boolean resetRoamingCutOff(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract Response.RoamingCutOffResponse toggleRoamingCutOff(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	/**
	 * Chart images are returned as raw bytes. Each chart has a form with explicit width and height
	 * and a form without them.
	 */
	abstract byte[] getDataUsageChartDay(HomeUser user, int width, int height,
			boolean invertFont) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract byte[] getDataUsageChartDay(HomeUser user, boolean invertFont)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract byte[] getDataUsageChartMonth(HomeUser user, int width,
			int height, boolean invertFont) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract byte[] getDataUsageChartMonth(HomeUser user, boolean invertFont)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract DataUsage getDataUsage(HomeUser user) throws HomeClientException,
			HomeClientAuthenticationException;

	abstract List<Message> getMessageLog(HomeUser user, String bpart,
			String email, boolean global) throws HomeClientException,
			HomeClientAuthenticationException;

	/**
	 * Declares no checked exceptions, so any failure can surface only through the boolean result
	 * or an unchecked exception. ReportReason.fromText can turn stored text back into the reason
	 * argument.
	 */
	abstract boolean report(HomeUser user, String instanceid, String reportMessage,
			ReportReason reportReason, String version,
			String creationTime);

	/**
	 * Sends data to the server, mainly for debugging.
	 * 
	 * @param user
	 *            - an active Valtatix user object
	 * @param dataType
	 *            - a string to categorize the data being dumped to the server
	 * @param format
	 *            - the format of the data being dumped to the server, e.g. json
	 * @param data
	 *            - the data to send
	 */
	abstract boolean dumpData(HomeUser user, String dataType,
			String format, Object data)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * Returns the avatar for the contact
	 * 
	 * @param contact
	 *            the contact to request the avatar for
	 * @return A byte[] representing the avatar
	 * @throws HomeClientException
	 *             whenever the request could not finish due to an issue on the
	 *             client side
	 * @throws HomeClientAuthenticationException
	 *             whenever a re-login should be executed
	 */
	abstract byte[] getContactAvatar(HomeUser user, Contact contact)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract ContactTemplate getContactTemplate(HomeUser user)
			throws HomeClientAuthenticationException, HomeClientException;

	/**
	 * The same pair of forms as getAllContacts: with or without the alsoSharedOperators flag.
	 */
	abstract ContactTemplate getContactTemplate(HomeUser user,
			boolean alsoSharedOperators) throws HomeClientAuthenticationException,
			HomeClientException;

	abstract List<Customer> getSharedOperatorCustomers(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract List<SharedAccount> getSharedAccounts(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract boolean isVersionSupported(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract VideoRelay requestVideoRelay(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	abstract VideoRelay requestVideoMirror(HomeUser user)
			throws HomeClientException, HomeClientAuthenticationException;

	/**
	 * Takes a customer id and returns a list of integers.
	 */
	abstract List<Integer> getAccessibleCustomers(HomeUser user, int customerId)
			throws HomeClientException, HomeClientAuthenticationException;

	/**
	 * IllegalStateException is unchecked, so listing it here documents the possibility without
	 * forcing callers to catch it.
	 */
	abstract boolean deleteContact(HomeUser user, Contact contactToDelete)
			throws HomeClientException, HomeClientAuthenticationException,
			IllegalStateException;

	abstract Response updateContactsLDAP(HomeUser user,
			LDAPEntryJSON ldapEntry) throws HomeClientAuthenticationException,
			HomeClientException;

	/**
	 * Takes an a-number, an operator and a from/to date range, and returns CDR records like
	 * getCDRs.
	 */
	abstract List<CDR> lastSpokeToAnum(HomeUser user, String anumber,
			String operator, Date from, Date to)
			throws HomeClientAuthenticationException, HomeClientException;

}
