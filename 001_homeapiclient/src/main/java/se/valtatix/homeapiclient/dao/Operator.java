package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Operator implements Serializable {
	
	private static final long serialVersionUID = 6595646455722109581L;
	
	public static class OperatorServer implements Comparable<OperatorServer>, Serializable {
		
		private static final long serialVersionUID = 1L;
		
		public static final OperatorServer DEFAULT_SERVER = new OperatorServer("server.operator.example", 443, 0);
		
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
		@Deprecated SIPPO("sippo"),
		@Deprecated MINISIPPO("minisippo")
		;
		
		private final String mFeatureName;
		
		private OperatorType(String featureName) {
			mFeatureName = featureName;
		}
		
		public String getFeatureName() {
			return mFeatureName;
		}
		
		static public OperatorType fromString(String type) {
			for (OperatorType operatorType : OperatorType.values()) {
				if (operatorType.mFeatureName.equals(type)) {
					return operatorType;
				}
			}
			return OperatorType.UNSUPPORTED;
		}
	}
	
	private final String username;
	private String password;
	private final ArrayList<OperatorServer> mServers = new ArrayList<OperatorServer>();
	private final SecureRandom mRandom = new SecureRandom();
	
	protected Operator(JSONObject operator) throws JSONException {
		username = operator.getString("username");
		password = operator.getString("password");
		JSONArray servers = operator.optJSONArray("servers");
		if (servers != null) {
			for(int i=0; i < servers.length(); i++) {
				mServers.add(new OperatorServer(servers.getJSONObject(i)));
			}
			Collections.sort(mServers);
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
	
	public List<OperatorServer> listServers() {
		return Collections.unmodifiableList(mServers);
	}
	
	/**
	 * Return a server chosen at random, weighted by server weight.
	 * @return selected server, or default server if none available
	 */
	public OperatorServer getServer() {
		OperatorServer result = OperatorServer.DEFAULT_SERVER;
		if (!mServers.isEmpty()) {
			int weight = 0;
			for (OperatorServer os : mServers) {
				weight += os.getWeight();
				if (weight < 0) {
					// total weight overflowed, fall back to the heaviest server
					return mServers.get(0);
				}
			}
			int w = mRandom.nextInt(weight);
			weight = 0;
			for (OperatorServer os : mServers) {
				weight += os.getWeight();
				if (w < weight) {
					return os;
				}
			}
			
		}
		return result;
	}

}
