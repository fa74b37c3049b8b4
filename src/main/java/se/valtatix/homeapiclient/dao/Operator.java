/*
 * Holds one operator login parsed from JSON, together with its list of servers, and picks a server
 * by a weighted random draw. The constructor sorts the servers by descending weight, and getServer
 * relies on that order when it falls back to the first entry. OperatorType maps JSON keys to the
 * supported operator kinds that Account uses.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the operator credentials for a habitant.
 */
public final class Operator implements Serializable {
	private static final long serialVersionUID = 6595646455722109581L;

	public static class OperatorServer implements Comparable<OperatorServer>, Serializable {
		public static final OperatorServer DEFAULT_SERVER = new OperatorServer("top.voip-provider.example", 443, 0);
		private static final long serialVersionUID = 1L;
		
		private final String mHost;
		private final int mPort;
		private final int mWeight;

		private OperatorServer(JSONObject o) throws JSONException {
			mHost = o.getString("host");
			mPort = o.getInt("port");
			mWeight = o.getInt("weight");
		}
		
		private OperatorServer(String host, int port, int weight) {
			mHost = host;
			mPort = port;
			mWeight = weight;
		}

		public String getHost() {
			return mHost;
		}

		public int getPort() {
			return mPort;
		}

		public int getWeight() {
			return mWeight;
		}

		@Override
		public int compareTo(OperatorServer os) {
			// Subtracting this weight from the other's puts higher weights first; weights 2, 5, 3
			// sort to 5, 3, 2.
			return os.mWeight - mWeight;
		}
	}
	
	public enum OperatorType {
		UNSUPPORTED("[-unsupported-]"),
		IDA("ida"),
		LISA("lisa"),
		QUEUEMONITOR("queuemonitor"),
		BLF("blf"),
		MOBILE("mobile"),

		@Deprecated
		SIPPO("sippo"),
		
		@Deprecated
		MINISIPPO("minisippo");

		private final String mFeatureName;

		private OperatorType(String featureName) {
			mFeatureName = featureName;
		}

		public String getFeatureName() {
			return mFeatureName;
		}

		/**
		 * Exact, case-sensitive match; an unknown or null name yields UNSUPPORTED instead of
		 * throwing.
		 */
		public static OperatorType fromString(String t) {
			for(OperatorType ot : values()) {
				if(ot.mFeatureName.equals(t))
					return ot;
			}
			return UNSUPPORTED;
		}
	}

	private final String username;
	private String password;
	
	private final ArrayList<OperatorServer> mServers = new ArrayList<Operator.OperatorServer>();
	
	private final SecureRandom mRandom = new SecureRandom();

	protected Operator(JSONObject operator) throws JSONException {
		username = operator.getString("username");
		password = operator.getString("password");
		
		JSONArray servers = operator.optJSONArray("servers");
		if(servers != null) {
			for (int i=0; i < servers.length(); i++) {
				mServers.add(new OperatorServer(servers.getJSONObject(i)));
			}
			// Collections.sort is stable, so servers with equal weight keep their JSON order.
			Collections.sort(mServers);
		}
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}
	
	public List<OperatorServer> listServers() {
		return Collections.unmodifiableList(mServers);
	}
	
	/**
	 * Picks a server at random, weighted by server weight. Falls back to the
	 * first server when the weights cannot be used.
	 */
	public OperatorServer getServer() {
		OperatorServer result = OperatorServer.DEFAULT_SERVER;
		if(!mServers.isEmpty()) {
			// The running sum stops early once it turns negative; a zero or negative total sends
			// control to the first-server fallback.
			int weight=0;
			for(OperatorServer server : mServers) {
				weight+=server.getWeight();
				if(weight<0)
					break;
			}
			if(weight<=0) {
				result = mServers.get(0);
			} else {
				// Draws w from 0 to total minus one and walks the cumulative weights. With sorted
				// weights 5, 3, 2 the total is 10: w 0 to 4 picks the first server, 5 to 7 the
				// second and 8 to 9 the third. Servers of weight zero never match here.
				int w = mRandom.nextInt(weight);
				weight=0;
				for(OperatorServer server : mServers) {
					weight += server.getWeight();
					if(w < weight) {
						result = server;
						break;
					}
				}
			}
		}
		return result;
	}
}
