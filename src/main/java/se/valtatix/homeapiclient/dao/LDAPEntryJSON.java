/*
 * Declares one method that returns an entry as a JSONObject.
 */
package se.valtatix.homeapiclient.dao;

import org.json.JSONObject;

public interface LDAPEntryJSON {
	public JSONObject getEntryAsJSON();
}
