/*
 * Tests of the rules HomeUser's jobs rest on, run against the mock server. An unknown plus id
 * makes getProfile throw. Bad SMS and message arguments are refused in the constructors, before
 * any request is sent. A transfer refuses further steps once it has been used, and report answers
 * a server error with false rather than an exception.
 */
package se.valtatix.homeapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.HomeClient.ReportReason;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Transfer;

/**
 * The rules that HomeUser's jobs rest on: what is refused, and how failures are answered.
 */
public class HomeUserTest extends MockHomeServerTest {

    @Test
    public void getProfileOfAnUnknownPlusIdThrows() throws Exception {
        answer(JobsTest.PROFILES);

        try {
            user.getProfile(9);
            fail("plus id 9 does not exist");
        } catch (HomeClientException expected) {
        }
    }

    @Test
    public void smsAndMessagesAreRefusedBeforeSending() {
        // The refused cases are a null destination, a destination containing a dash, and an empty
        // text.
        String[][] refused = { { null, "Hi" }, { "07-12", "Hi" }, { "0712", "" } };
        for (String[] sms : refused) {
            try {
                new SMS(sms[0], sms[1]);
                fail("SMS to '" + sms[0] + "' with '" + sms[1] + "' must be refused");
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // IM is refused as a method for a message that is to be sent.
            new Message(Message.MessageMethod.IM, "0102", "Hi");
            fail("IM is no method to send");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aUsedTransferRefusesAnotherStep() throws Exception {
        answer(JobsTest.OK);
        answer(JobsTest.OK);
        Transfer blind = user.newTransfer();
        blind.blind("0103");
        Transfer started = user.newTransfer();
        started.start("0104");

        assertRefused(blind, "start");
        assertRefused(started, "start");
        assertRefused(started, "blind");
        // A fresh transfer that was never started cannot complete.
        assertRefused(user.newTransfer(), "complete");
        // Only the blind and start steps reached the server. All four refusals threw
        // IllegalStateException without sending a request.
        assertEquals(2, server.getRequestCount());
    }

    private static void assertRefused(Transfer transfer, String step) throws Exception {
        try {
            if (step.equals("start")) {
                transfer.start("0105");
            } else if (step.equals("blind")) {
                transfer.blind("0105");
            } else {
                transfer.complete();
            }
            fail(step + " must be refused");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void reportAnswersFalseInsteadOfThrowing() {
        // A bare 500 reply with no body.
        server.enqueue(new MockResponse().setResponseCode(500));

        assertFalse(user.report("stack trace", "inst1", ReportReason.CRASH));
    }
}
