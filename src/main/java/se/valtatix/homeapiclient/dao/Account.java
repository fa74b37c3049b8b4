/*
 * Parses a user JSON object into a read-only account: the required anumber, an optional mobile
 * extension, optional XMPP credentials, a list of MEXA users and one Operator for each recognised
 * operator type. Each nested class reads its own JSON sub-object in its constructor, so the
 * Account constructor builds the whole tree in one pass. A missing required key surfaces from it
 * as a JSONException. The getters only hand out the parsed values; nothing is read from JSON again
 * afterwards.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.valtatix.homeapiclient.dao.Operator.OperatorType;

/**
 * Contains:
 * - Login name/extension number
 * - Mobileextension credentials
 * - XMPP credentials
 * - MEXA credentials
 * - Operator credentials for all supported operator apps
 * 
 */
public final class Account implements Serializable {
	private static final long serialVersionUID = -7359885033055500976L;
	
	public static final class XMPPCredentials implements Serializable {
		private static final long serialVersionUID = 8949428292306193371L;
		private String username;
		private String password;

		/**
		 * Uses optString, so missing keys do not throw, unlike the other nested parsers that use
		 * getString and getInt.
		 */
		private XMPPCredentials(JSONObject xmppcredentials) {
			username = xmppcredentials.optString("username");
			password = xmppcredentials.optString("password");
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}
	}
	
	public static final class MobileExtension implements Serializable {
		private static final long serialVersionUID = -3283081702802469028L;
		private String mExtension;
		private int mDialDelay;
		private State mState;
		
		public enum State {
			ACTIVE, INACTIVE
		}
		
		public MobileExtension(JSONObject mobileextension) throws JSONException {
			mExtension = mobileextension.getString("extension");
			mDialDelay = mobileextension.getInt("dialdelay");
			// Only the exact lowercase string active gives ACTIVE; any other value, including
			// Active, maps to INACTIVE.
			String stateValue = mobileextension.getString("state");
			if("active".equals(stateValue))
				mState = State.ACTIVE;
			else
				mState = State.INACTIVE;
		}
		
		public String getExtension() {
			return mExtension;
		}
		
		public int getDialDelay() {
			return mDialDelay;
		}
		
		public State getState() {
			return mState;
		}
	}
	
	public static final class MEXAUser implements Serializable {
		private static final long serialVersionUID = -1225196747911408055L;

		private final String mAccessNumber;
		private final String mPassword;
		
		/**
		 * Both keys are required; a missing one throws JSONException, which aborts the whole
		 * Account construction.
		 */
		private MEXAUser(JSONObject json) throws JSONException {
			mAccessNumber = json.getString("accessnumber");
			mPassword = json.getString("password");
		
		}
		
		public String getAccessNumber() {
			return mAccessNumber;
		}
		
		public String getPassword() {
			return mPassword;
		}
	}
	
	private final HashMap<OperatorType, Operator> mOperatorMap = new HashMap<Operator.OperatorType, Operator>();
	private final String mAnumber;
	private final MobileExtension mMobileExtension;
	private final XMPPCredentials mXmppCredentials;
	private final ArrayList<MEXAUser> mMexaUsers = new ArrayList<MEXAUser>();

	protected Account(JSONObject user) throws JSONException {
		JSONObject operators = user.optJSONObject("operators");
		if(operators!=null) {
			Iterator<String> keys = operators.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				// Keys that fromString does not recognise come back as UNSUPPORTED and are
				// skipped, so mOperatorMap never holds that type.
				OperatorType type = OperatorType.fromString(key);
				if(type != OperatorType.UNSUPPORTED)
					mOperatorMap.put(type, new Operator(operators.getJSONObject(key)));
			}
		}
		
		// Required: a missing anumber throws JSONException after the operators have already been
		// parsed.
		mAnumber = user.getString("anumber");
		
		if(user.has("mobileextension")) {
			JSONObject mobileextension = user.getJSONObject("mobileextension");
			mMobileExtension = new MobileExtension(mobileextension);
		} else {
			mMobileExtension = null;
		}
		
		if(user.has("xmppcredentials")) {
			JSONObject xmppcredentials = user.getJSONObject("xmppcredentials");
			mXmppCredentials = new XMPPCredentials(xmppcredentials);
		} else {
			mXmppCredentials = null;
		}
		
		// MEXA users are kept in array order; without the key the list stays empty rather than
		// null.
		if(user.has("mexausers")) {
			JSONArray users = user.getJSONArray("mexausers");
			for(int u=0; u<users.length(); ++u) {
				mMexaUsers.add(new MEXAUser(users.getJSONObject(u)));
			}
		}
	}
	
	/**
	 * Returns null for types absent from the JSON, including UNSUPPORTED.
	 */
	public Operator getOperator(OperatorType type) {
		return mOperatorMap.get(type);
	}
	
	public String getAnumber() {
		return mAnumber;
	}
	
	public MobileExtension getMobileExtension() {
		return mMobileExtension;
	}
	
	public XMPPCredentials getXMPPCredentials() {
		return mXmppCredentials;
	}
	
	public List<MEXAUser> getMEXAUsers() {
		return Collections.unmodifiableList(mMexaUsers);
	}
}
