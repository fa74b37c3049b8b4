/*
 * Tests how HomeJSONParser builds accounts, operators and features from JSON. Operator.getServer
 * picks among weighted servers, falls back to the first server when no weight is set and to a
 * shared default when no servers are listed. Operators of unsupported types are skipped, features
 * are looked up by identifier without regard to case, and the feature parser skips the response
 * fields.
 */
package se.valtatix.homeapiclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The operators of an account and the features.
 */
public class AccountTest {

    /**
     * The servers fragment is placed inside the lisa operator object, so an empty string gives an
     * operator without a servers list.
     */
    private static Operator operator(String servers) throws Exception {
        Account account = HomeJSONParser.parseAccount(new JSONObject(("{'user':{'anumber':'0101','operators':{"
                + "'lisa':{'username':'op','password':'pw'" + servers + "}}}}").replace('\'', '"')));
        return account.getOperator(Operator.OperatorType.LISA);
    }

    private static String server(String host, int weight) {
        return "{'host':'" + host + "','port':443,'weight':" + weight + "}";
    }

    @Test
    public void getServerPicksByWeight() throws Exception {
        // Server idle has weight 0 and must never be picked, while a and b have weight 1 each.
        Operator weighted = operator(",'servers':[" + server("idle", 0) + "," + server("a", 1) + ","
                + server("b", 1) + "]");
        Set<String> picked = new HashSet<String>();
        // With 200 picks, the chance of missing a or b is 2 × 0.5^200, so both are expected to
        // show up.
        for (int pick = 0; pick < 200; pick++) {
            picked.add(weighted.getServer().getHost());
        }

        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), picked);
    }

    @Test
    public void getServerFallsBackToTheFirstOrTheDefaultServer() throws Exception {
        // When every weight is 0, getServer returns the first server in the list.
        Operator unweighted = operator(",'servers':[" + server("first", 0) + "," + server("second", 0) + "]");

        assertEquals("first", unweighted.getServer().getHost());
        // Without servers, the very same DEFAULT_SERVER instance comes back.
        assertSame(Operator.OperatorServer.DEFAULT_SERVER, operator("").getServer());
    }

    @Test
    public void unsupportedOperatorsAreSkipped() throws Exception {
        // The chess operator is not a supported type, so only blf is kept.
        Account account = HomeJSONParser.parseAccount(new JSONObject(("{'user':{'anumber':'0101','operators':{"
                + "'chess':{'username':'c','password':'c'},'blf':{'username':'b','password':'b'}}}}")
                .replace('\'', '"')));

        assertNotNull(account.getOperator(Operator.OperatorType.BLF));
        assertNull(account.getOperator(Operator.OperatorType.UNSUPPORTED));
        // Both are null when the JSON has no entries for them.
        assertNull(account.getMobileExtension());
        assertNull(account.getXMPPCredentials());
    }

    @Test
    public void featuresAreFoundByTheirIdentifierInAnyCase() {
        assertSame(Feature.SIP, Feature.fromIdentifier("SIPUSER"));
        assertSame(Feature.DESKTOP_VIDEO_CONFERENCE, Feature.fromIdentifier("Desktop_Video_Conf"));
        try {
            // Lookup uses the identifier (sipuser), not the enum constant's name.
            Feature.fromIdentifier("SIP");
            fail("an enum name is no identifier");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void hasFeaturesSkipsTheResponseFields() throws Exception {
        // Only keys whose value is true become features: response and responsecode are skipped,
        // and mobile is false.
        JSONObject answer = new JSONObject(("{'features':{'response':'ok','responsecode':200,'sipuser':true,"
                + "'mobile':false}}").replace('\'', '"'));

        assertEquals(Collections.singleton(Feature.SIP), HomeJSONParser.parseHasFeatures(answer));
    }
}
