/*
 * Builds a contact from a JSON object: reserved underscore keys fill the id, display name, type
 * and avatar flag, a geoposition object becomes a GeoPosition, and remaining string or integer
 * values go into a key-sorted field map. Fields are then read through getField views and hasField
 * lookups on that map.
 */
package se.valtatix.homeapiclient.dao;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class JSONContact implements Contact {
	private static Logger LOG = LoggerFactory.getLogger(JSONContact.class);
	private static final long serialVersionUID = -7660309818425256941L;

	private Map<String, String> template;
	private String displayname;
	private String id;
	private Contact.ContactType ctype;
	private boolean hasavatar;
	private GeoPosition mGeoPosition;

	/**
	 * Keys read directly into fields and kept out of the map; _type is not listed, so a string
	 * _type also appears as a field.
	 */
	private static final Set<String> toIgnore = new HashSet<String>();
	static {
		toIgnore.add("_displayname");
		toIgnore.add("_id");
		toIgnore.add("_hasavatar");
	}

	protected JSONContact(JSONObject obj) throws JSONException {
		parseJSON(obj);
	}

	private void parseJSON(JSONObject obj) throws JSONException {
		template = new TreeMap<String, String>();
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (toIgnore.contains(key)) {
				continue;
			}
			// A malformed geoposition throws out of the constructor instead of being logged.
			if (key.equals( "geoposition" )) {
				mGeoPosition = new GeoPosition( obj.getJSONObject( "geoposition" ) );
				continue;
			}
			try {
				Object val = obj.get(key);
				// Only strings and integers are stored, integers as decimal text; booleans, other
				// numbers, arrays and objects are dropped.
				if (val instanceof String) {
					template.put(key, (String) val);
				} else if (val instanceof Integer) {
					template.put(key, Integer.toString((Integer) val));
				}
			} catch (JSONException e) {
				LOG.error("Failed to parse template field: '" + key + "'", e);
			}
		}
		// These three keys are required; _hasavatar defaults to false when absent.
		displayname = obj.getString("_displayname");
		id = obj.getString("_id");
		ctype = ContactType.fromString(obj.getString("_type"));
		hasavatar = obj.optBoolean("_hasavatar", false);
	}

	@Override
	@Deprecated
	public String getDisplayname() {
		return displayname;
	}

	@Override
	public String toString() {
		return "<JSONContact id=\"" + id + "\">";
	}

	@Override
	public ContactField getField(CommonFields field) {
		return getField(field.toString());
	}

	@Override
	public ContactField getField(final String key) {
		// The returned field reads the map on each call, so getValue returns null for an absent
		// key and getValue(fallback) then returns the fallback.
		return new ContactField() {
			private static final long serialVersionUID = 8421915538108061031L;

			@Override
			public String getValue() {
				return template.get(key);
			}

			@Override
			public String getValue(String fallback) {
				String val = getValue();
				if (val != null) {
					return val;
				}
				return fallback;
			}
		};
	}

	@Override
	public boolean hasField(CommonFields field) {
		return hasField(field.toString());
	}

	@Override
	public boolean hasField(String key) {
		return template.containsKey(key);
	}

	@Override
	public Set<String> getFieldKeys() {
		// Returns the map's live key view, sorted by key.
		return template.keySet();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public ContactType getType() {
		return ctype;
	}

	@Override
	public boolean hasAvatar() {
		return hasavatar;
	}

	@Override
	public GeoPosition getGeoPosition() {
		return mGeoPosition;
	}

}
