package se.valtatix.homeapiclient;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one shared connection manager for all users and gives each user its own HttpContext, so
 * users share connections but never cookies.
 */
public class MultiHttpHomeClient extends HttpHomeClient {
	private static final Logger LOG = LoggerFactory.getLogger(MultiHttpHomeClient.class);	

	/**
	 * Max number of connections in http connection manager.
	 */
	private final static int MAX_TOTAL = 25;

	/**
	 * How long (ms) after last access that a user is considered inactive.
	 * When this timespan has expired for a user then it's automatically removed
	 * when calling removeInactiveUsers().
	 */
	public static final int MAX_INACTIVITY_TIME = 86400000;

	/**
	 * Connection manager
	 */
	private ThreadSafeClientConnManager cm;

	/**
	 * Map of users, with username as keys.
	 */
	private ConcurrentHashMap<String, HomeUser> users = new ConcurrentHashMap<String, HomeUser>();

	/**
	 * Map over the timestamps for last access of users, with username as keys.
	 */
	private ConcurrentHashMap<String, Long> userLastAccessTime = new ConcurrentHashMap<String, Long>();
	
	/**
	 * Map over contexts for different users (these are used instead of
	 * the cookie store in DefaultHttpClient)
	 */
	private ConcurrentHashMap<HomeUser, HttpContext> contexts = new ConcurrentHashMap<HomeUser, HttpContext>();
	
	
	/**
	 * Default constructor.
	 */
	public MultiHttpHomeClient() {
		super();
	}
	
	/**
	 * @param homeHostname  Hostname of the home server
	 * @param homePort      Port which the home server uses
	 * @param homeSecured   Whether to use https or not
	 */
	public MultiHttpHomeClient(String homeHostname, int homePort, boolean homeSecured) {
		super(homeHostname, homePort, homeSecured);
	}

	@Override
	public synchronized HomeUser createHomeUser(String username, String password) {
		if (username == null)
			throw new IllegalArgumentException("Username must not be null");
		if (password == null)
			throw new IllegalArgumentException("Password must not be null");
		if (users.containsKey(username))
			throw new IllegalArgumentException("User '" + username + "' already exists");

		HomeUser homeUser = new HomeUser(username, password, this);
		users.put(username, homeUser);
		// Must follow users.put, since updateLastAccessTime ignores names not yet in users.
		updateLastAccessTime(username);
		
		//Create new context so that a CookieStore won't be shared between habitants
		HttpContext context = new BasicHttpContext();
		// A fresh cookie store per user; without it, login cookies would leak between users of the
		// shared client.
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		contexts.put(homeUser, context);
		
		LOG.debug("Created user '" + username + "'");
		return homeUser;
	}

	private void updateLastAccessTime(String username) {
		if (username != null && users.containsKey(username))
			userLastAccessTime.put(username, System.currentTimeMillis());
	}

	/**
	 * Will remove users that has not bean accessed within MAX_INACTIVITY_TIME ms.
	 * Use this method to be able to remove users from memory.
	 */
	public void removeInactiveUsers() {
		removeInactiveUsers(MAX_INACTIVITY_TIME);
	}

	/**
	 * Will remove users that has not been accessed within inactivityTime ms.
	 * Use this method to be able to remove users from memory.
	 * @param inactivityTime  Max inactivity time in ms
	 */
	public void removeInactiveUsers(int inactivityTime) {
		long now = System.currentTimeMillis();
		for (String userName : userLastAccessTime.keySet()) {
			Long lastAccessTime = userLastAccessTime.get(userName);
			// Only users with a recorded access time are checked; a user is removed once the time
			// since last access exceeds inactivityTime, and logout errors are logged and skipped.
			if ((now - lastAccessTime) > inactivityTime) {
				HomeUser homeUser = users.remove(userName);
				userLastAccessTime.remove(userName);
				// A lookup may record an access time just after the user was removed.
				if (homeUser == null)
					continue;
				if (homeUser.hasLoggedIn()) { // Log out
					try {
						homeUser.logout();
					} catch (HomeClient.HomeClientException e) {
						LOG.warn("An error occurred when trying to log out user '" + userName + "' during an inactivity cleanup.", e);
					}
				}
				contexts.remove(homeUser);
			}
		}
	}

	public HomeUser getHomeUser(String username) {

		if (username == null)
			throw new IllegalArgumentException("Username must not be null");

		HomeUser homeUser = users.get(username);
		// Reading a user counts as access and restarts that user's inactivity period; an unknown
		// username records nothing.
		updateLastAccessTime(username);

		if (homeUser == null)
			LOG.debug("User '" + username + "' is not , returning null");
		else
			LOG.debug("Returned already created user '" + username + "'");

		return homeUser;
	}

	@Override
	protected DefaultHttpClient createHttpClient(HttpParams defaultParams) {
		//Shared thread-safe connection manager; each habitant gets its own
		//cookie store through its context instead.
	    cm = new ThreadSafeClientConnManager();
	    // At most 25 connections in total across all users of this client.
	    cm.setMaxTotal(MAX_TOTAL);
		
	    DefaultHttpClient httpClient = new SystemDefaultHttpClient(defaultParams) {
			
			@Override
			protected ClientConnectionManager createClientConnectionManager() {
				return cm;
			}
		};
		return httpClient;
    }

	@Override
	public HttpContext getContext(HomeUser homeUser) {
		// Returns null for a user not created through createHomeUser.
		return contexts.get(homeUser);
	}

	@Override
	protected void consumeEntity(HttpEntity entity) throws IOException {
        // Reads the entity to its end so the pooled connection can be reused.
        EntityUtils.consume(entity);
	}

}
