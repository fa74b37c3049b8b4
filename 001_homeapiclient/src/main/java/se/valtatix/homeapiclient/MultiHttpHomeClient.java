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

public class MultiHttpHomeClient extends HttpHomeClient {
    private static final Logger LOG = LoggerFactory.getLogger(MultiHttpHomeClient.class);
    
    private ThreadSafeClientConnManager cm;
    private static final int MAX_TOTAL = 25;
    public static final int MAX_INACTIVITY_TIME = 86400000;
    
    private ConcurrentHashMap<String, HomeUser> users;
    private ConcurrentHashMap<String, Long> userLastAccessTime;
    private ConcurrentHashMap<HomeUser, HttpContext> contexts;
    
    public MultiHttpHomeClient() {
        users = new ConcurrentHashMap<String, HomeUser>();
        userLastAccessTime = new ConcurrentHashMap<String, Long>();
        contexts = new ConcurrentHashMap<HomeUser, HttpContext>();
    }
    
    public MultiHttpHomeClient(String hostname, int port, boolean secured) {
        super(hostname, port, secured);
        
        users = new ConcurrentHashMap<String, HomeUser>();
        userLastAccessTime = new ConcurrentHashMap<String, Long>();
        contexts = new ConcurrentHashMap<HomeUser, HttpContext>();
    }
    
    @Override
    public synchronized HomeUser createHomeUser(String username, String password) {
        if (username == null) throw new IllegalArgumentException("Username must not be null");
        if (password == null) throw new IllegalArgumentException("Password must not be null");
        if (users.containsKey(username)) throw new IllegalArgumentException("User '" + username + "' already exists");
        
        HomeUser homeUser = new HomeUser(username, password, this);
        users.put(username, homeUser);
        updateLastAccessTime(username);
        
        HttpContext context = new BasicHttpContext();
        context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        contexts.put(homeUser, context);
        
        LOG.debug("Created user '" + username + "'");
        
        return homeUser;
    }
    
    private void updateLastAccessTime(String username) {
        if ((username != null) && (users.containsKey(username))) {
            userLastAccessTime.put(username, System.currentTimeMillis());
        }
    }
    
    public void removeInactiveUsers() {
        removeInactiveUsers(MAX_INACTIVITY_TIME);
    }
    
    public void removeInactiveUsers(int maxInactivity_time) {
        long now = System.currentTimeMillis();
        for (String userName : userLastAccessTime.keySet()) {
            Long lastAccessTime = userLastAccessTime.get(userName);
            if ((now - lastAccessTime.longValue()) > maxInactivity_time) {
                HomeUser homeUser = users.remove(userName);
                userLastAccessTime.remove(userName);
                if (homeUser.hasLoggedIn()) {
                    try {
                        homeUser.logout();
                    } catch (HomeClient.HomeClientException e) {
                        LOG.warn("An error occurred when trying to log out user '" + userName + "' during an inactivity cleanup.", e);
                    }
                }
            }
        }
    }
    
    public HomeUser getHomeUser(String username) {
        if (username == null) throw new IllegalArgumentException("Username must not be null");
        
        HomeUser homeUser = users.get(username);
        updateLastAccessTime(username);
        
        if (homeUser == null) {
            LOG.debug("User '" + username + "' is not , returning null");
        } else {
            LOG.debug("Returned already created user '" + username + "'");
        }
        
        return homeUser;
    }
    
    @Override
    protected DefaultHttpClient createHttpClient(HttpParams defaultParams) {
        cm = new ThreadSafeClientConnManager();
        cm.setMaxTotal(MAX_TOTAL);

        return new SystemDefaultHttpClient(defaultParams) {
            @Override
            protected ClientConnectionManager createClientConnectionManager() {
                return cm;
            };
        };
    }

    @Override
    public HttpContext getContext(HomeUser homeUser) {
        return contexts.get(homeUser);
    }

    @Override
    protected void consumeEntity(HttpEntity entity) throws IOException {
        EntityUtils.consume(entity);
    }
                
}
