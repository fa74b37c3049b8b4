/*
 * Tests how HttpHomeClient handles sessions against queued mock answers. A 302 starts an automatic
 * login, and a refused login becomes an authentication exception; any other status that is not 200
 * throws without a login. Login needs credentials and reports only the server's X-TVX-LOGGED-IN
 * answer. A refused bundled login clears the logged-in state, and system properties replace the
 * host, port and scheme given to the constructor.
 */
package se.valtatix.homeapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.Response;

/**
 * The session rules of HttpHomeClient: logging in, the automatic login on a 302, and errors.
 */
public class SessionTest extends MockHomeServerTest {

    @Test
    public void aRefusedLoginAfterA302ThrowsAnAuthenticationException() throws Exception {
        // The 302 makes the client log in; the refused login answer then ends the call.
        server.enqueue(new MockResponse().setResponseCode(302));
        answerLogin(false, null);

        try {
            user.getAccount();
            fail("a refused login must throw");
        } catch (HomeClientAuthenticationException expected) {
        }
        // Two requests show that the account request is not sent again after the failed login.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void anotherStatusThanOkThrowsAHomeClientException() throws Exception {
        // No login answer is queued: a 500 must throw at once.
        server.enqueue(new MockResponse().setResponseCode(500));

        try {
            user.getAccount();
            fail("a 500 must throw");
        } catch (HomeClientException expected) {
        }
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void loginNeedsCredentialsAndIsTrueOnlyWhenTheServerSaysSo() throws Exception {
        // A user made without a name or password.
        HomeUser nobody = new SingleHttpHomeClient(server.getHostName(), server.getPort(), false).createHomeUser();
        try {
            nobody.login();
            fail("a login without credentials must throw");
        } catch (HomeClientException expected) {
        }
        // The missing credentials are caught before any request is sent.
        assertEquals(0, server.getRequestCount());
        answerLogin(false, null);
        answerLogin(true, "s1");

        // The padded name and password reach the server trimmed; the name and language go in the
        // query, and the password only in the form body.
        assertFalse(nobody.login(" bob ", " wrong ", "sv"));
        assertFalse(nobody.hasLoggedIn());
        nobody.setCredentials("bob", "right");
        // The credentials set here are the ones login() sends, which leads to the second queued
        // answer.
        assertTrue(nobody.login());

        RecordedRequest refused = taken();
        assertEquals("/Login.action?login&username=bob&language=sv", refused.getPath());
        assertEquals("password=wrong", refused.getBody().readUtf8());
        assertEquals("password=right", taken().getBody().readUtf8());
    }

    @Test
    public void aRefusedBundledLoginLeavesTheUserLoggedOut() throws Exception {
        answerLogin(true, "s1");
        // The bundled login gets a JSON answer with responsecode 401.
        answer("{'responsecode':401,'responsetext':'Wrong username or password'}");
        assertTrue(user.login());

        Response.LoginBundleResponse bundle = user.loginBundled(new Feature[] { Feature.SIP });

        assertFalse(bundle.loginSuccessful());
        // An earlier successful login does not survive the refused bundle.
        assertFalse(user.hasLoggedIn());
        assertNull(bundle.getAccount());
        assertEquals("Wrong username or password", bundle.getResponseText());
    }

    @Test
    public void systemPropertiesOverrideTheConstructorsServer() throws Exception {
        // The properties point the client at the mock server whatever the constructor names.
        System.setProperty("homeclient.host", server.getHostName());
        System.setProperty("homeclient.port", Integer.toString(server.getPort()));
        System.setProperty("homeclient.secure", "false");
        try {
            // This host is never contacted; the login reaches the mock server only because of the
            // properties.
            HomeUser bob = new SingleHttpHomeClient("voip-portal.example", 443, true).createHomeUser("bob", "pw");
            answerLogin(true, "s1");

            assertTrue(bob.login());
            // With no language given, the path has no language parameter.
            assertEquals("/Login.action?login&username=bob", taken().getPath());
        } finally {
            // Cleared in finally, so the other tests in the same JVM keep the constructor's
            // server.
            System.clearProperty("homeclient.host");
            System.clearProperty("homeclient.port");
            System.clearProperty("homeclient.secure");
        }
    }
}
