/*
 * Tests MultiHttpHomeClient, which keeps its users by name on one mock server. A second user with
 * a taken name is refused, and removeInactiveUsers drops users idle longer than a limit and sends
 * a logout for each of them. Each test builds its own multi client in createMultiClient, apart
 * from the inherited single client.
 */
package se.valtatix.homeapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class MultiHttpHomeClientTest extends MockHomeServerTest {

    private MultiHttpHomeClient multi;

    @Before
    public void createMultiClient() {
        multi = new MultiHttpHomeClient(server.getHostName(), server.getPort(), false);
    }

    @Test
    public void aSecondUserOfTheSameNameIsRefused() {
        HomeUser alice = multi.createHomeUser("alice", "secret");

        try {
            // The refusal must leave the first alice registered, as the assertSame below checks.
            multi.createHomeUser("alice", "other");
            fail("a second alice must be refused");
        } catch (IllegalArgumentException expected) {
        }
        assertSame(alice, multi.getHomeUser("alice"));
    }

    @Test
    public void removeInactiveUsersDropsAndLogsOutOnlyTheInactive() throws Exception {
        HomeUser alice = multi.createHomeUser("alice", "secret");
        HomeUser bob = multi.createHomeUser("bob", "hunter2");
        answerLogin(true, "a1");
        answerLogin(true, "b1");
        alice.login();
        bob.login();
        // After 100 ms both users are older than the 50 ms limit; the test relies on the
        // getHomeUser call then counting as activity for bob only.
        Thread.sleep(100);
        multi.getHomeUser("bob");
        // This empty 200 answers the one logout, which goes out for alice.
        server.enqueue(new MockResponse());

        multi.removeInactiveUsers(50);

        assertNull(multi.getHomeUser("alice"));
        assertNull(multi.getContext(alice));
        assertSame(bob, multi.getHomeUser("bob"));
        // The first two recorded requests are the two logins and are skipped.
        taken();
        taken();
        RecordedRequest logout = taken();
        assertEquals("/logout.jsp", logout.getPath());
        // The logout carries alice's session cookie, so it runs in her session.
        assertEquals("JSESSIONID=a1", logout.getHeader("Cookie"));
        // Three requests in all (two logins and one logout) show that bob got no logout.
        assertEquals(3, server.getRequestCount());
    }
}
