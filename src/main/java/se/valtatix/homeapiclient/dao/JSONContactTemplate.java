/*
 * Reads the custom contact field labels from a template response's custom_fields object into a
 * list of label holders.
 */
package se.valtatix.homeapiclient.dao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONContactTemplate implements ContactTemplate {

	final List<CustomContactField> customFields;
	
	protected JSONContactTemplate(JSONObject json) throws JSONException {
		// count only presizes the list; the length of the fields array decides how many entries
		// are added.
		customFields = new ArrayList<CustomContactField>(json.getJSONObject("custom_fields").getInt("count"));
		JSONArray arr = json.getJSONObject("custom_fields").getJSONArray("fields");
		
		for(int i=0; i < arr.length(); i++) {
			final String label = arr.getJSONObject(i).getString("label");
			customFields.add(new CustomContactField() {
				@Override
				public String getLabel() {
					return label;
				}
			});
		}
	}
	
	@Override
	public final List<CustomContactField> getCustomFields() {
		// Returns the internal list itself.
		return customFields;
	}

}
