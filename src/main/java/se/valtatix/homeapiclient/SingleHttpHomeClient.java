/*
 * Ties this home client to at most one HomeUser, which either createHomeUser overload creates
 * along with a fresh HTTP context. Each context holds its own BasicCookieStore, so requests made
 * with that context share one set of cookies. getContext returns the context only for that exact
 * user object. A second createHomeUser call throws IllegalStateException. Apache HttpClient's
 * SystemDefaultHttpClient and EntityUtils fill in the client creation and entity cleanup steps.
 */
package se.valtatix.homeapiclient;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class SingleHttpHomeClient extends HttpHomeClient {
    private HttpContext context;
    private HomeUser homeUser;
    
    public SingleHttpHomeClient() {
        super();
    }
    
    public SingleHttpHomeClient(String hostname, int port, boolean secured) {
        super(hostname, port, secured);
    }
    
    @Override
    public HomeUser createHomeUser(String username, String password) {
        if (homeUser != null) throw new IllegalStateException("This Home client han only hold one user");

        context = createHttpContext();
        homeUser = new HomeUser(username, password, this);
        return homeUser;
    }
    
    public HomeUser createHomeUser() {
        if (homeUser != null) throw new IllegalStateException("This Home client han only hold one user");

        context = createHttpContext();
        homeUser = new HomeUser(this);
        return homeUser;
    }
    
    private HttpContext createHttpContext() {
        HttpContext httpContext = new BasicHttpContext();
        // The cookie store is attached under ClientContext.COOKIE_STORE, which is the attribute
        // HttpClient reads and writes cookies through when this context is passed to a request.
        httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
        return httpContext;
    }

    @Override
    protected void consumeEntity(HttpEntity entity) throws IOException {
        // EntityUtils.consume reads any remaining content and closes the stream, which lets the
        // connection be reused; a null entity is ignored.
        EntityUtils.consume(entity);
    }
    
    @Override
    protected DefaultHttpClient createHttpClient(HttpParams defaultParams) {
        // SystemDefaultHttpClient applies JVM system properties such as proxy settings.
        return new SystemDefaultHttpClient(defaultParams);
    }

    @Override
    public HttpContext getContext(HomeUser homeUser) {
        if (homeUser == null) throw new IllegalArgumentException("Home user must not be null");
        if (this.homeUser == null) {
            throw new IllegalStateException("SingleHttpHomeClient has no Home user");
        } else if (this.homeUser != homeUser) {
            throw new IllegalArgumentException("Invalid Home user " + homeUser + " (" + homeUser.getUsername() + ") is not " + this.homeUser + "(" + this.homeUser.getUsername() + ")");
        }
        return context;
    }
    
}
