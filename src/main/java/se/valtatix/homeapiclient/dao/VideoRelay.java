/*
 * Builds an immutable video relay record from a JSON reply: the object first goes to the Response
 * constructor, then the mirror flag picks which keys fill the fields the getters return.
 */
package se.valtatix.homeapiclient.dao;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRelay extends Response {
	private final boolean mMirror;
	private final String mUniqueId;
	private final int mPortLocal;
	private final int mPortRemote;
	private final String mIP;

	public VideoRelay(JSONObject jsonObject, boolean mirror) throws JSONException {
		super(jsonObject);
		mMirror = mirror;
		// Mirror mode has no unique id, and the single "port_1" value serves as both the local and
		// the remote port.
		if (mirror) {
			mUniqueId = null;
			mPortLocal = jsonObject.getInt("port_1");
			mPortRemote = mPortLocal;
			mIP = jsonObject.getString("ip");
		} else {
			mUniqueId = jsonObject.getString("uid");
			mPortLocal = jsonObject.getInt("ports_1");
			mPortRemote = jsonObject.getInt("ports_2");
			mIP = jsonObject.getString("ip");
		}
	}
	
	public boolean isMirror() {
		return mMirror;
	}

	public String getUniqueId() {
		return mUniqueId;
	}

	public int getLocalPort() {
		return mPortLocal;
	}

	public int getRemotePort() {
		return mPortRemote;
	}

	public String getIP() {
		return mIP;
	}
}
