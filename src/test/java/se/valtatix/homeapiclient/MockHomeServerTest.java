package se.valtatix.homeapiclient;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Base of the tests: a SingleHttpHomeClient pointed at a MockWebServer, with the user alice.
 */
public abstract class MockHomeServerTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    protected SingleHttpHomeClient client;
    protected HomeUser user;

    @Before
    public void createUser() {
        client = new SingleHttpHomeClient(server.getHostName(), server.getPort(), false);
        user = client.createHomeUser("alice", "secret");
    }

    /**
     * Enqueues a 200 answer; single quotes in the JSON stand for double quotes.
     */
    protected void answer(String json) {
        server.enqueue(new MockResponse().setBody(json.replace('\'', '"')));
    }

    /**
     * Enqueues an answer to a login, accepted or refused.
     */
    protected void answerLogin(boolean loggedIn, String sessionId) {
        MockResponse response = new MockResponse().addHeader("X-TVX-LOGGED-IN", Boolean.toString(loggedIn));
        if (sessionId != null) {
            response.addHeader("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        }
        server.enqueue(response);
    }

    protected RecordedRequest taken() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }
}
