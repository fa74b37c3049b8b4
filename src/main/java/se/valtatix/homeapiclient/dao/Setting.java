package se.valtatix.homeapiclient.dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing a setting.
 * 
 */
public class Setting {

    private String name;
    private String value;
    private boolean locked;

    protected Setting(final JSONObject setting) throws JSONException {
        name = setting.getString("name");
        value = setting.optString("value");
        locked = setting.getBoolean("locked");
    }

    public Setting(final String name, final String value) {
        this.name = name;
        this.value = value;
        this.locked = false;
    }

    /**
     * Get the name of the setting.
     * 
     * @return The setting's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value of the setting.
     * 
     * @return The setting's value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Check if the setting is locked for editing. (read-only)
     * 
     * @return {@code true} if the setting is locked.
     */
    public boolean isLocked() {
        return locked;
    }
}
