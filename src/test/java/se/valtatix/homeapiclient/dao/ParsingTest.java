/*
 * Feeds hand-written JSON straight to HomeJSONParser and to the Response.RoamingCutOffResponse
 * constructor, with no server involved, then checks what the resulting objects report. Each input
 * goes through the json helper, so the JSON can be written with single quotes inside Java strings.
 */
package se.valtatix.homeapiclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Branches of the parsers that the jobs' answers do not take.
 */
public class ParsingTest {

    /**
     * Every single quote becomes a double quote, so an input written this way cannot hold a
     * literal apostrophe inside a value.
     */
    private static JSONObject json(String json) {
        return new JSONObject(json.replace('\'', '"'));
    }

    @Test
    public void presenceOfAQueueWithoutAnEndAndWithRingingCalls() throws Exception {
        // parsePresence returns presences keyed by extension, so get("202") picks the one queue
        // entry, which carries three calls that each miss or vary a field.
        Presence queue = HomeJSONParser.parsePresence(json("{'extensions':[{'extension':'202','type':'queue',"
                + "'profile':{'description':'Open','until':'0000-00-00 00:00:00'},"
                + "'calls':[{'callerid':null,'linestatus':'ring'},{'linestatus':'ringing','direction':'out'},"
                + "{'linestatus':'hold'}],'canreceive':['email','sms']}]}")).get("202");

        assertEquals(Presence.PresenceType.QUEUE, queue.getPresenceType());
        // The all-zero until date is expected to give no end date rather than a parsed one.
        assertNull(queue.getProfileUntil());
        assertTrue(queue.isAvailable());
        List<Presence.Call> calls = queue.getCalls();
        // A null callerid is expected to be read as the text "unknown". Both 'ring' and 'ringing'
        // map to RINGING, and a call without a direction gets UNKNOWN.
        assertEquals("unknown", calls.get(0).getCallerId());
        assertEquals(Presence.LineStatus.RINGING, calls.get(0).getLineStatus());
        assertEquals(Presence.Direction.UNKNOWN, calls.get(0).getDirection());
        assertEquals(Presence.LineStatus.RINGING, calls.get(1).getLineStatus());
        assertEquals(Presence.Direction.OUT, calls.get(1).getDirection());
        // 'hold' is expected to map to UNKNOWN instead of failing the parse.
        assertEquals(Presence.LineStatus.UNKNOWN, calls.get(2).getLineStatus());
        // canreceive lists email and sms, yet for this queue the test expects SMS supported and
        // both IM and EMAIL unsupported.
        assertTrue(queue.supportsMessageMethod(Message.MessageMethod.SMS));
        assertFalse(queue.supportsMessageMethod(Message.MessageMethod.IM));
        assertFalse(queue.supportsMessageMethod(Message.MessageMethod.EMAIL));
    }

    @Test
    public void roamingCutOffResponseIsActivatedDeactivatedOrNeither() throws Exception {
        Response.RoamingCutOffResponse activated = new Response.RoamingCutOffResponse(
                json("{'responsecode':200,'cutoff':'activated'}"));
        // This answer has no cutoff key at all, so neither flag may be set, while the response
        // code is still read.
        Response.RoamingCutOffResponse failed = new Response.RoamingCutOffResponse(json("{'responsecode':500}"));

        assertTrue(activated.wasActivated());
        assertFalse(activated.wasDeactivated());
        assertFalse(failed.wasActivated());
        assertFalse(failed.wasDeactivated());
        assertEquals(500, failed.getResponseCode());
    }

    @Test
    public void anApnOfAnUnknownTypeIsRefused() throws Exception {
        // fail runs only if parseAPNs returns normally, and an empty catch is how the expected
        // IllegalArgumentException passes.
        try {
            HomeJSONParser.parseAPNs(json("{'apn':[{'name':'wap.example','type':'wap'}]}"));
            fail("wap is no APN type");
        } catch (IllegalArgumentException expected) {
        }
    }
}
