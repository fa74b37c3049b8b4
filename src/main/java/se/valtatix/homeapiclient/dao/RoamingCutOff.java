package se.valtatix.homeapiclient.dao;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the roaming cut-off state of an access number.
 * 
 */
public final class RoamingCutOff implements Serializable {

    private static final long serialVersionUID = -5183200115845524650L;

    public static enum RoamingCutOffState {
        ACTIVE, INACTIVE, ERROR
    }

    private final String mAccessNumber, mUsage, mReason;
    private final RoamingCutOffState mState;

    protected RoamingCutOff(final JSONObject json) throws JSONException {
        mAccessNumber = json.getString("cutoff-number");
        mUsage = json.optString("usage", "0");

        final String cutoff = json.getString("cutoff");
        if("active".equals(cutoff)) {
            mState = RoamingCutOffState.ACTIVE;
        }
        else if("inactive".equals(cutoff)) {
            mState = RoamingCutOffState.INACTIVE;
        }
        else {
            mState = RoamingCutOffState.ERROR;
        }

        mReason = json.optString("reason", "");
    }

    /**
     * Get the access number for which this roaming cut-off is set.
     * 
     * @return The access number.
     */
    public String getAccessNumber() {
        return mAccessNumber;
    }

    /**
     * Get the usage on the access number.
     * 
     * @return Usage on the access number.
     */
    public String getUsage() {
        return mUsage;
    }

    /**
     * Get the {@link RoamingCutOff.RoamingCutOffState}.
     * 
     * @return The {@link RoamingCutOffState}.
     */
    public RoamingCutOffState getState() {
        return mState;
    }

    /**
     * Get the reason given for the roaming cut-off state.
     * 
     * @return The reason, or an empty string if none was given.
     */
    public String getReason() {
        return mReason;
    }
}
