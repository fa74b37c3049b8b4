/*
 * Turns home API JSON responses into the package's data objects through static methods, one per
 * response kind. Most methods walk a named array or object and hand each element to that type's
 * constructor, so a missing key or wrong type surfaces as JSONException. Call and voicemail lists
 * come back sorted newest first. parseDefaultDuration is the exception: it decodes a
 * semicolon-separated duration string into a ProfileDuration whose end time is computed from the
 * current clock.
 */
package se.valtatix.homeapiclient.dao;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeJSONParser {

	private HomeJSONParser() {
		// Prohibit instantiation
	}

	/**
	 * Builds one Profile per array element in array order, passing the same anumber to each; the
	 * list is presized to the array length.
	 */
	public static List<Profile> parseProfiles(String anumber, JSONArray profiles) throws JSONException {
		final ArrayList<Profile> list = new ArrayList<Profile>(profiles.length());
		for (int i = 0; i < profiles.length(); ++i) {
			list.add(new Profile(profiles.getJSONObject(i), anumber));
		}
		return list;
	}

	/**
	 * Same as the two-argument form with a null anumber.
	 */
	public static List<Profile> parseProfiles(JSONArray profiles) throws JSONException {
		return parseProfiles(null, profiles);
	}

	/**
	 * Merges the incoming, outgoing and missed arrays, tagging each record with its key; all three
	 * keys must be present or getJSONArray throws.
	 */
	public static List<CDR> parseCDRs(JSONObject calls) throws JSONException {
		final ArrayList<CDR> list = new ArrayList<CDR>();
		final String[] callTypes = { "incoming", "outgoing", "missed" };
		for (String callType : callTypes) {
			final JSONArray cdrs = calls.getJSONArray(callType);
			for (int j = 0; j < cdrs.length(); ++j) {
				list.add(new CDR(cdrs.getJSONObject(j), callType));
			}
		}
		// Collections.sort is stable, so records with equal times keep the incoming, outgoing,
		// missed order of the merge.
		Collections.sort(list, new Comparator<CDR>() {
			@Override
			public int compare(CDR cdr0, CDR cdr1) {
				// sort newest first
				return cdr1.getDateTime().compareTo(cdr0.getDateTime());
			}
		});
		return list;
	}

	public static List<Voicemail> parseVoicemails(JSONArray voicemails) throws JSONException {
		final ArrayList<Voicemail> list = new ArrayList<Voicemail>();
		for (int a = 0; a < voicemails.length(); a++) {
			list.add(new Voicemail(voicemails.getJSONObject(a)));
		}
		// Newest first, as for call records.
		Collections.sort(list, new Comparator<Voicemail>() {
			@Override
			public int compare(Voicemail arg0, Voicemail arg1) {
				return arg1.getDateTime().compareTo(arg0.getDateTime());
			}
		});
		return list;
	}

	/**
	 * Decodes "0" as indefinite, "1;weeks;days;hours;minutes" as an offset added to now, and
	 * "2;[0|1];hour;minute" as a time of day on next Monday (0) or on the next day, moved to
	 * Monday from Friday or Saturday (1). Any other string throws IOException, a null one fails at
	 * startsWith, and missing or non-numeric parts fail in array indexing or Integer.parseInt with
	 * unchecked exceptions.
	 */
	public static ProfileDuration parseDefaultDuration(String defaultDuration) throws IOException {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setLenient(true);
		// Weeks start on Monday, so that "next monday" below is never a week too late.
		cal.setFirstDayOfWeek(java.util.Calendar.MONDAY);

		ProfileDuration.Type type;

		if ("0".equals(defaultDuration)) {
			// nothing more to do, this is "undefined"
			type = ProfileDuration.Type.INDEFINITE;
			// Clearing drops the current time, so the returned date is the cleared calendar's base
			// value and not now.
			cal.clear();
		} else if (defaultDuration.startsWith("1")) {
			// relative
			type = ProfileDuration.Type.RELATIVE;
			String[] arr = defaultDuration.split(";");
			// Example: "1;0;2;3;0" yields now plus two days and three hours.
			cal.add(java.util.Calendar.WEEK_OF_YEAR, Integer.parseInt(arr[1]));
			cal.add(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(arr[2]));
			cal.add(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(arr[3]));
			cal.add(java.util.Calendar.MINUTE, Integer.parseInt(arr[4]));
		} else if (defaultDuration.startsWith("2")) {
			type = ProfileDuration.Type.FIXED;
			// 2;[0|1];[hour];[minute]
			String[] arr = defaultDuration.split(";");
			// Example: "2;1;8;30" on a Wednesday gives Thursday 08:30:00; on a Friday it gives the
			// following Monday 08:30:00.
			cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(arr[2]));
			cal.set(java.util.Calendar.MINUTE, Integer.parseInt(arr[3]));
			cal.set(java.util.Calendar.SECOND, 0);
			if ("0".equals(arr[1])) {
				// next monday
				cal.add(java.util.Calendar.WEEK_OF_YEAR, 1);
				cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
			} else if ("1".equals(arr[1])) {
				// tomorrow
				if (cal.get(java.util.Calendar.DAY_OF_WEEK) > java.util.Calendar.THURSDAY) {
					// next monday (today is friday or saturday)
					cal.add(java.util.Calendar.WEEK_OF_YEAR, 1);
					cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
				} else {
					// tomorrow (today is sunday to thursday)
					cal.add(java.util.Calendar.DAY_OF_WEEK, 1);
				}
			} else {
				throw new IOException("Default duration syntax error: '" + defaultDuration + "'");
			}
		} else {
			throw new IOException("Default duration syntax error: '" + defaultDuration + "'");
		}

		return new ProfileDuration(type, cal.getTime());
	}

	/**
	 * The account data sits under the "user" key of the response.
	 */
	public static Account parseAccount(JSONObject o) throws JSONException {
		return new Account(o.getJSONObject("user"));
	}

	public static List<Setting> parseSettings(JSONArray settings) throws JSONException {
		final ArrayList<Setting> list = new ArrayList<Setting>(settings.length());
		for (int i = 0; i < settings.length(); ++i) {
			list.add(new Setting(settings.getJSONObject(i)));
		}
		return list;
	}

	public static Calendar parseCalendar(JSONObject json) throws JSONException {
		return new Calendar(json);
	}
	
	public static Contact parseContact(JSONObject json) throws JSONException {
		return new JSONContact(json);
	}

	/**
	 * Each element of the "contacts" array becomes a JSONContact, in array order.
	 */
	public static List<Contact> parseContacts(JSONObject json) throws JSONException {
		JSONArray jsoncontacts = json.getJSONArray("contacts");
		final List<Contact> res = new ArrayList<Contact>(jsoncontacts.length());
		for (int i = 0; i < jsoncontacts.length(); i++) {
			res.add(new JSONContact(jsoncontacts.getJSONObject(i)));
		}
		return res;
	}
	
	/**
	 * Returns null unless responsecode equals Response.RC_OK. sipserver, username and password are
	 * required; useragent and expire become null when absent or JSON null, and expire otherwise
	 * must match yyyy-MM-dd HH:mm:ss.
	 */
	public static SIPCredentials parseSIPCredentials(JSONObject json) throws JSONException {
		SIPCredentials sc = null;
		if (json.getInt("responsecode") == Response.RC_OK) {
			try {
				sc = new SIPCredentials(json.getString("sipserver"), json.getString("username"),
						json.getString("password"), json.isNull("useragent") ? null : json.getString("useragent"), 
						json.isNull("expire") ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(json.getString("expire")));
			} catch (ParseException e) {
				throw new JSONException("Unable to parse date: " + e.getMessage());
			}
		}
		return sc;
	}
	
	public static boolean parseHasFeature(JSONObject json) throws JSONException {
		return json.getBoolean("hasfeature");
	}
	
	/**
	 * Keeps only features whose flag is true; the response and responsecode status keys sit beside
	 * the flags and are skipped so they are not read as features.
	 */
	public static Set<Feature> parseHasFeatures(JSONObject json) throws JSONException {
		JSONObject features = json.getJSONObject("features");
		// hasfeatures API returns all possible features, listing true or false for each
		HashSet<Feature> result = new HashSet<Feature>();
		Iterator<String> keys = features.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if ("response".equals(key) || "responsecode".equals(key)) {
				continue;
			}
			if (features.getBoolean(key)) {
				result.add(Feature.fromIdentifier(key));
			}
		}
		return result;
	}
	
	/**
	 * Builds a map keyed by extension from three optional arrays; a missing array is skipped, so
	 * an empty response yields an empty map. Arrays are read in order, so for a repeated extension
	 * an opening_hours entry replaces an extensions entry and a voicemailanumbers entry replaces
	 * both.
	 */
	public static Map<String, Presence> parsePresence(JSONObject json) throws JSONException {
		Map<String, Presence> presenceMap = new HashMap<>();
		if ( json.has( "extensions" ) ) {
			JSONArray extensions = json.getJSONArray("extensions");
			for (int e = 0; e < extensions.length(); e++) {
				JSONObject extension = extensions.getJSONObject(e);
				presenceMap.put(extension.getString("extension"), new Presence(extension));
			}
		}
		if ( json.has( "opening_hours" ) ) {
			JSONArray accounts = json.getJSONArray("opening_hours");
			for (int a = 0; a < accounts.length(); a++) {
				JSONObject account = accounts.getJSONObject(a);
				presenceMap.put(account.getString("extension"), new Presence(account));
			}
		}
		if ( json.has( "voicemailanumbers" ) ) {
			JSONArray accounts = json.getJSONArray("voicemailanumbers");
			for (int a = 0; a < accounts.length(); a++) {
				JSONObject account = accounts.getJSONObject(a);
				// Voicemail numbers get the VOICEMAIL type explicitly; the other two arrays use
				// the single-argument Presence constructor.
				presenceMap.put(account.getString("extension"), new Presence(account, Presence.PresenceType.VOICEMAIL));
			}
		}
		return presenceMap;
	}
	
	public static List<APN> parseAPNs(JSONObject json) throws JSONException {
		JSONArray apns = json.getJSONArray("apn");
		List<APN> list = new ArrayList<APN>();
		for (int apn = 0; apn < apns.length(); apn++) {
			list.add(new APN(apns.getJSONObject(apn)));
		}
		return list;
	}
	
	public static ContactTemplate parseContactTemplate(JSONObject json) throws JSONException {
		return new JSONContactTemplate(json);
	}
	
	/**
	 * Reads the nested "roaming" object; parseDataUsage below likewise reads "usage".
	 */
	public static RoamingCutOff parseRoamingCutOff(JSONObject json) throws JSONException {
		return new RoamingCutOff(json.getJSONObject("roaming"));
	}
	
	public static DataUsage parseDataUsage(JSONObject json) throws JSONException {
		return new DataUsage(json.getJSONObject("usage"));
	}
	
	public static List<Message> parseMessageLog(JSONObject json) throws JSONException {
		List<Message> messages = new ArrayList<Message>();
		JSONArray messageArray = json.getJSONArray("messages");
		for (int m = 0; m < messageArray.length(); m++) {
			messages.add(new Message(messageArray.getJSONObject(m)));
		}
		return messages;
	}
	
	/**
	 * Each customer needs an integer id and a name string; other fields are ignored.
	 */
	public static List<Customer> parseSharedOperatorCustomers(JSONObject json) throws JSONException {
		List<Customer> sharedOperators = new ArrayList<Customer>();
		JSONArray customerArray = json.getJSONArray("customers");
		
		for (int i = 0; i < customerArray.length(); i++) {
			JSONObject jsonSharedOperator = customerArray.getJSONObject(i);
			Customer sharedOperator = new Customer(jsonSharedOperator.getInt("id"), jsonSharedOperator.getString("name"));
			sharedOperators.add(sharedOperator);
		}
		return sharedOperators;
	}
	
	/**
	 * Returns the ids in the order of the customerids array.
	 */
	public static List<Integer> parseAccessibleCustomers(JSONObject json) throws JSONException {
		List<Integer> accessibleCustomers = new ArrayList<Integer>();
		JSONArray customerIds = json.getJSONArray("customerids");
		
		for (int i = 0; i < customerIds.length(); i++) {
			accessibleCustomers.add(customerIds.getInt(i));
		}
		return accessibleCustomers;
	}
	
	/**
	 * Each entry pairs a customerid with the anum string of a shared account.
	 */
	public static List<SharedAccount> parseSharedAccounts(JSONObject json) throws JSONException {
		List<SharedAccount> sharedAccounts = new ArrayList<SharedAccount>();
		JSONArray accounts = json.getJSONArray("accounts");

		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			SharedAccount sa = new SharedAccount(account.getInt("customerid"), account.getString("anum"));
			sharedAccounts.add(sa);
		}
		return sharedAccounts;
	}
	
	public static boolean parseSupportedVersion(JSONObject json) throws JSONException {
		return json.getBoolean("version_supported");
	}

}
