package se.valtatix.homeapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import okhttp3.mockwebserver.RecordedRequest;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.Operator;

/**
 * One test a job of the library, named after the job.
 */
public class JobsTest extends MockHomeServerTest {

    @Test
    public void connectAndLogIn() throws Exception {
        answerLogin(true, "s1");
        answer("{'responsecode':200,'user':{'anumber':'0101234567',"
                + "'operators':{'lisa':{'username':'op','password':'pw','servers':[]}}}}");

        assertTrue(user.login());
        assertTrue(user.hasLoggedIn());
        Account account = user.getAccount();

        assertEquals("0101234567", account.getAnumber());
        assertEquals("op", account.getOperator(Operator.OperatorType.LISA).getUsername());
        RecordedRequest login = taken();
        assertEquals("POST", login.getMethod());
        assertEquals("/Login.action?login&username=alice", login.getPath());
        assertEquals("password=secret", login.getBody().readUtf8());
        RecordedRequest get = taken();
        assertEquals("/Account.action?get", get.getPath());
        assertEquals("JSESSIONID=s1", get.getHeader("Cookie"));
    }
}
