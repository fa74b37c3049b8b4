package se.valtatix.homeapiclient.dao;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APN Access Point Name
 * 
 */
public final class APN implements Serializable {
    private static final long serialVersionUID = -902607451834486086L;

    protected APN(JSONObject jsonObject) throws JSONException {
        mName = jsonObject.getString("name");
        mApnType = APNType.fromString(jsonObject.getString("type"));
    }


    /**
     * Returns the type of the APN (for example DATA)
     *
     * @return APNType
     */
    public APNType getType() {
        return mApnType;
    }

    /**
     * Return the name of the APN
     *
     * @return String
     */
    public String getName() {
        return mName;
    }

    private final String  mName;
    private final APNType mApnType;

    public enum APNType {
        DATA,
        MMS;

        public static APNType fromString(String data) {
            if ("data".equals(data)) return APNType.DATA;
            else if ("mms".equals(data)) return APNType.MMS;
            else throw new IllegalArgumentException("Unsupported APN type " + data);
        }
    }
}
