/*
 * One test for each job of the library, run against a mock web server. Each test lines up replies
 * in the order its calls will consume them, makes the calls, checks the parsed results, and then
 * takes the recorded requests in the same order to check each path, query, body and cookie. Login
 * tests check that the session cookie returned at login comes back on later requests, and that the
 * client logs in again after a redirect. The shared reply constants are reused by the other test
 * classes in this package.
 */
package se.valtatix.homeapiclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import se.valtatix.homeapiclient.HomeClient.ReportReason;
import se.valtatix.homeapiclient.dao.APN;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Calendar;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.ContactTemplate;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.homeapiclient.dao.Customer;
import se.valtatix.homeapiclient.dao.DataUsage;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.LDAPEntryJSON;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.homeapiclient.dao.Operator;
import se.valtatix.homeapiclient.dao.Presence;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.ProfileDuration;
import se.valtatix.homeapiclient.dao.Response;
import se.valtatix.homeapiclient.dao.RoamingCutOff;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.homeapiclient.dao.Transfer;
import se.valtatix.homeapiclient.dao.VideoRelay;
import se.valtatix.homeapiclient.dao.Voicemail;

/**
 * One test a job of the library (the rows of JOBS.md), named after the job.
 */
public class JobsTest extends MockHomeServerTest {

    /**
     * The minimal success reply, used wherever a job's answer carries nothing but the response
     * code.
     */
    static final String OK = "{'responsecode':200}";

    /**
     * Two profiles. Plus id 1 is active, with defaultduration '0', which parses to INDEFINITE.
     * Plus id 2 is inactive, with a semicolon-separated defaultduration that parses to RELATIVE,
     * and it has one outgoing login to the support queue.
     */
    static final String PROFILES = "{'responsecode':200,'profiles':["
            + "{'profileid':1,'plusid':1,'delay':20,'active':true,'normal':true,'description':'Available',"
            + "'tandem':'','defaultduration':'0','logins':[]},"
            + "{'profileid':2,'plusid':2,'delay':20,'active':false,'normal':false,'description':'Lunch',"
            + "'tandem':'','redirect':'0107','defaultduration':'1;0;0;1;0',"
            + "'logins':[{'queue':'support','direction':'out'}]}]}";

    /**
     * One personal contact flagged as having an avatar. The underscore keys give the id, display
     * name, type and avatar flag, and lastname is read back through getField.
     */
    static final String CONTACTS = "{'responsecode':200,'contacts':[{'_id':'c1','_displayname':'Bob Smith',"
            + "'_type':'personal','_hasavatar':true,'firstname':'Bob','lastname':'Smith','anumber':'0109'}]}";

    /**
     * Bodies are form-encoded, so decoding turns the comma lists and JSON they carry back into
     * plain text that can be compared.
     */
    private String body(RecordedRequest request) throws Exception {
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    @Test
    public void connectAndLogIn() throws Exception {
        // The session id s1 from this login must come back as the JSESSIONID cookie on the account
        // request that follows.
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
        // The password travels in the POST body, while the username goes in the query string.
        assertEquals("password=secret", login.getBody().readUtf8());
        RecordedRequest get = taken();
        assertEquals("/Account.action?get", get.getPath());
        assertEquals("JSESSIONID=s1", get.getHeader("Cookie"));
    }

    @Test
    public void stayLoggedIn() throws Exception {
        // The first settings request is answered with a redirect to the login page, so the client
        // must log in and repeat the request, which makes three requests in all.
        server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "/login.jsp"));
        answerLogin(true, "s2");
        answer("{'responsecode':200,'settings':[]}");

        assertTrue(user.getSettings().isEmpty());

        assertEquals("/Settings.action?get", taken().getPath());
        assertEquals("/Login.action?login&username=alice", taken().getPath());
        RecordedRequest again = taken();
        assertEquals("/Settings.action?get", again.getPath());
        // The repeated request carries the cookie of the new session s2, not of any earlier one.
        assertEquals("JSESSIONID=s2", again.getHeader("Cookie"));
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void bundledLogin() throws Exception {
        // A single reply bundles the account, features, SIP credentials, profiles, scheduled
        // events and voicemails; mobile is answered false among the features.
        answer("{'responsecode':200,'information':{'user':{'anumber':'0101'}},"
                + "'features':{'sipuser':true,'mobile':false},"
                + "'sipcredentials':{'responsecode':200,'sipserver':'sip.example','username':'u','password':'p',"
                + "'useragent':null,'expire':null},"
                + "'profiles':" + PROFILES + ","
                + "'scheduledevents':{'events':[{'start':'2026-12-24 12:00:00','normal':false,'profile':'Lunch'}]},"
                + "'voicemails':{'voicemails':[{'id':1,'uniqueid':'u1','duration':3,'callerid':'0102',"
                + "'state':'unread','date':'2026-12-01 10:00:00'}]}}");

        Response.LoginBundleResponse bundle = user.loginBundled("alice", "secret",
                new Feature[] { Feature.SIP, Feature.MOBILE });

        assertTrue(bundle.loginSuccessful());
        assertTrue(user.hasLoggedIn());
        assertEquals("0101", bundle.getAccount().getAnumber());
        // Only features answered true are kept, so SIP is in the set and MOBILE is not.
        assertEquals(Collections.singleton(Feature.SIP), bundle.getFeatures());
        assertEquals("sip.example", bundle.getSIPCredentials().getServerFQDN());
        assertEquals(2, bundle.getProfiles().size());
        assertEquals("Lunch", bundle.getCalendar().getEvents().get(0).getProfileName());
        assertEquals("u1", bundle.getVoicemails().get(0).getUniqueId());
        RecordedRequest request = taken();
        assertEquals("/Login.action?iphonelogin&username=alice", request.getPath());
        // The sippassword is matched only by its form, 32 lowercase hex digits. The features are
        // sent as a comma list of their wire names, sipuser and mobile.
        assertTrue(body(request).matches("password=secret&sippassword=[0-9a-f]{32}&features=sipuser,mobile"));

        answer("{'responsecode':401}");
        // A 401 reply gives an unsuccessful login, and the username is URL-encoded in the path: +
        // becomes %2B and & becomes %26.
        assertFalse(user.loginBundled("a+b&c", "secret", new Feature[] { Feature.SIP }).loginSuccessful());
        assertEquals("/Login.action?iphonelogin&username=a%2Bb%26c", taken().getPath());
    }

    @Test
    public void logOut() throws Exception {
        answerLogin(true, "s3");
        // An empty reply answers the logout request.
        server.enqueue(new MockResponse());
        assertTrue(user.login());

        user.logout();

        assertFalse(user.hasLoggedIn());
        // Discards the recorded login request.
        taken();
        RecordedRequest logout = taken();
        // Logout is a HEAD request to the logout page that still sends the session cookie, and
        // afterwards hasLoggedIn is false.
        assertEquals("HEAD", logout.getMethod());
        assertEquals("/logout.jsp", logout.getPath());
        assertEquals("JSESSIONID=s3", logout.getHeader("Cookie"));
    }

    @Test
    public void manyUsersOnOneClient() throws Exception {
        // A second client on the same mock server. Its users share one connection manager, but
        // each user has its own cookie store in its own context.
        MultiHttpHomeClient multi = new MultiHttpHomeClient(server.getHostName(), server.getPort(), false);
        HomeUser alice = multi.createHomeUser("alice", "secret");
        HomeUser bob = multi.createHomeUser("bob", "hunter2");
        // Replies are consumed in call order: both logins first, then both account lookups.
        answerLogin(true, "a1");
        answerLogin(true, "b1");
        answer("{'responsecode':200,'user':{'anumber':'0101'}}");
        answer("{'responsecode':200,'user':{'anumber':'0102'}}");

        assertTrue(alice.login());
        assertTrue(bob.login());
        assertEquals("0101", alice.getAccount().getAnumber());
        // getHomeUser finds the already created user by name; the lookup also restarts that user's
        // inactivity period.
        assertEquals("0102", multi.getHomeUser("bob").getAccount().getAnumber());

        assertSame(alice, multi.getHomeUser("alice"));
        assertEquals("/Login.action?login&username=alice", taken().getPath());
        assertEquals("/Login.action?login&username=bob", taken().getPath());
        // Each account request carries only its own user's session cookie, which shows that the
        // per-user contexts keep cookies apart.
        assertEquals("JSESSIONID=a1", taken().getHeader("Cookie"));
        assertEquals("JSESSIONID=b1", taken().getHeader("Cookie"));
    }

    @Test
    public void watchAndLabelRequests() throws Exception {
        final List<String> events = new ArrayList<String>();
        // The observer records each start and each completion together with the outstanding count,
        // which is 1 while the hangup runs and 0 after it.
        HomeClient.HomeClientObserver observer = new HomeClient.HomeClientObserver() {
            @Override
            public void requestStarted(String request, int numOutstanding) {
                events.add("started " + request + " " + numOutstanding);
            }

            @Override
            public void requestCompleted(String request, boolean success, int numOutstanding) {
                events.add("completed " + request + " " + success + " " + numOutstanding);
            }
        };
        client.addHomeClientObserver(observer);
        client.setUserAgent("TestAgent/1.0");
        user.setUseInternalService(true);
        answer(OK);
        answer(OK);

        assertTrue(user.hangupCall());
        // Once the observer is removed, the second hangup is not recorded, so events holds exactly
        // two entries.
        assertTrue(client.removeHomeClientObserver(observer));
        assertTrue(user.hangupCall());

        // With the internal-service flag set, the path carries _internalservice=true and the
        // username.
        String url = "/Hangup.action?hangup&_internalservice=true&username=alice";
        assertEquals(Arrays.asList("started " + url + " 1", "completed " + url + " true 0"), events);
        RecordedRequest request = taken();
        assertEquals(url, request.getPath());
        assertEquals("TestAgent/1.0", request.getHeader("User-Agent"));

        taken();
        // New credentials apply to the next request, with the username URL-encoded there.
        user.setCredentials("a+b&c", "secret");
        answer(OK);
        assertTrue(user.hangupCall());
        assertEquals("/Hangup.action?hangup&_internalservice=true&username=a%2Bb%26c", taken().getPath());
    }

    @Test
    public void profiles() throws Exception {
        // The seven calls below use seven replies. getOpeningHourProfiles takes two of them: first
        // the a-number list, then one profile list for its single a-number.
        answer(PROFILES);
        answer(PROFILES);
        answer(PROFILES);
        answer("{'responsecode':200,'anumbers':['0102']}");
        answer(PROFILES);
        answer(OK);
        answer(OK);

        List<Profile> profiles = user.getProfiles();
        // With an a-number, the request sends it as the form body anumber=0101, and each returned
        // profile carries that a-number.
        List<Profile> forAnumber = user.getProfiles("0101");
        // getProfile consumes a full profile list and picks plus id 2 from it.
        Profile lunch = user.getProfile(2);
        Map<String, List<Profile>> openingHours = user.getOpeningHourProfiles();
        Date end = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-24 18:00");
        // The end time goes into the query as yyyy-MM-dd HH:mm, URL-encoded with + for the space
        // and %3A for the colon; the note is encoded the same way.
        boolean activated = user.activateProfile(new Profile.Activation("0101", 2).setEnd(end).setOperatorNote("Back soon"));
        boolean updated = user.updateProfile(new Profile.Activation("0101", 2).setOperatorNote("Later"));

        assertEquals(2, profiles.size());
        assertTrue(profiles.get(0).isActive());
        assertEquals(ProfileDuration.Type.INDEFINITE, profiles.get(0).getDuration().getType());
        assertEquals(ProfileDuration.Type.RELATIVE, profiles.get(1).getDuration().getType());
        assertEquals("support", profiles.get(1).getLogins().get(0).getName());
        assertEquals(Profile.Login.Direction.OUT, profiles.get(1).getLogins().get(0).getDirection());
        assertEquals("0101", forAnumber.get(0).getAnumber());
        assertEquals("Lunch", lunch.getDescription());
        // Index 1 is plus id 2 among the profiles fetched for a-number 0102, which each profile
        // carries.
        assertEquals("0102", openingHours.get("0102").get(1).getAnumber());
        assertTrue(activated);
        assertTrue(updated);
        assertEquals("/Profile.action?get", taken().getPath());
        assertEquals("anumber=0101", taken().getBody().readUtf8());
        // Discards getProfile's request.
        taken();
        assertEquals("/Profile.action?getAnumbersWithOpeninghours", taken().getPath());
        assertEquals("anumber=0102", taken().getBody().readUtf8());
        assertEquals("/Profile.action?activate&anumber=0101&plusid=2&until=2026-12-24+18%3A00&operatornote=Back+soon",
                taken().getPath());
        // An update with no end time sends only the a-number and the operator note.
        assertEquals("/Profile.action?update&anumber=0101&operatornote=Later", taken().getPath());
    }

    @Test
    public void contacts() throws Exception {
        // Contact jobs need a feature identifier; ANDROID is sent as feature=android in the body.
        user.setFeatureIdentifier(HomeUser.FeatureIdentifier.ANDROID);
        answer(CONTACTS);
        answer(CONTACTS);
        answer("{'responsecode':200,'custom_fields':{'count':1,'fields':[{'label':'Shoe size'}]}}");
        // Raw bytes answer the avatar request, and getContactAvatar returns them unchanged.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] { 1, 2, 3 })));
        answer("{'responsecode':200,'contactid':'c2'}");
        answer(OK);
        answer("{'responsecode':200,'responsetext':'synced'}");

        List<Contact> contacts = user.getAllContacts();
        List<Contact> found = user.queryContacts().addRequirement(ContactQueryBuilder.QueryField.FIRSTNAME, "Bo").list();
        ContactTemplate template = user.getContactTemplate();
        Contact bob = contacts.get(0);
        byte[] avatar = user.getContactAvatar(bob);
        ContactUpdater updater = new ContactUpdater();
        updater.put(Contact.CommonFields.FIRSTNAME, "Rob");
        String newId = user.uploadContact(bob, updater);
        boolean deleted = user.deleteContact(bob);
        Response ldap = user.updateContactsLDAP(new LDAPEntryJSON() {
            @Override
            public JSONObject getEntryAsJSON() {
                return new JSONObject().put("cn", "Bob");
            }
        });

        assertEquals("c1", bob.getId());
        assertEquals(Contact.ContactType.PERSONAL, bob.getType());
        assertTrue(bob.hasAvatar());
        assertEquals("Smith", bob.getField(Contact.CommonFields.LASTNAME).getValue());
        assertEquals("c1", found.get(0).getId());
        assertEquals("Shoe size", template.getCustomFields().get(0).getLabel());
        assertArrayEquals(new byte[] { 1, 2, 3 }, avatar);
        assertEquals("c2", newId);
        assertTrue(deleted);
        assertEquals("synced", ldap.getResponseText());
        RecordedRequest all = taken();
        // Fetching all contacts queries with alsosharedoperators=true and puts the feature in the
        // body.
        assertEquals("/Contact.action?query&alsosharedoperators=true", all.getPath());
        assertEquals("feature=android", all.getBody().readUtf8());
        // Left at its defaults, a query adds querymethod=OR and includeglobal=false.
        assertEquals("/Contact.action?query&firstname=%25Bo%25&querymethod=OR&includeglobal=false", taken().getPath());
        assertEquals("/Contact.action?getContactTemplate", taken().getPath());
        assertEquals("contactid=c1", taken().getBody().readUtf8());
        // The upload is multipart. It carries the contactid, each changed field under a contact_
        // prefix, and shared=false for a personal contact.
        String upload = taken().getBody().readUtf8();
        assertTrue(upload.contains("name=\"contactid\"\r\n\r\nc1\r\n"));
        assertTrue(upload.contains("name=\"contact_firstname\"\r\n\r\nRob\r\n"));
        assertTrue(upload.contains("name=\"shared\"\r\n\r\nfalse\r\n"));
        // Deletion uses the same multipart form with delete=1.
        assertTrue(taken().getBody().readUtf8().contains("name=\"delete\"\r\n\r\n1\r\n"));
        RecordedRequest sync = taken();
        assertEquals("/LDAPSync.action?updateContacts=true", sync.getPath());
        // The LDAP entry is sent as JSON in the data form field.
        assertEquals("data={\"cn\":\"Bob\"}", body(sync));
    }

    @Test
    public void callHistory() throws Exception {
        // One call of each direction, each in its own list with a different day.
        String calls = "{'responsecode':200,'calls':{"
                + "'incoming':[{'number':'0101','duration':30,'datetime':'2026-12-01 10:00:00'}],"
                + "'outgoing':[{'number':'0102','duration':60,'datetime':'2026-12-03 09:00:00'}],"
                + "'missed':[{'number':'0103','duration':0,'datetime':'2026-12-02 08:00:00'}]}}";
        answer(calls);
        answer(calls);
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        List<CDR> cdrs = user.getCDRs();
        List<CDR> lastSpoke = user.lastSpokeToAnum("0101", "op1", minutes.parse("2026-12-01 10:00"),
                minutes.parse("2026-12-02 11:30"));

        // getCDRs merges the three lists into one ordered newest first by datetime, so the order
        // is outgoing, then missed, then incoming.
        assertEquals(CDR.Direction.OUTGOING, cdrs.get(0).getDirection());
        assertEquals("0102", cdrs.get(0).getNumber());
        assertEquals(60, cdrs.get(0).getDuration());
        assertEquals(CDR.Direction.MISSED, cdrs.get(1).getDirection());
        assertEquals(CDR.Direction.INCOMING, cdrs.get(2).getDirection());
        assertEquals(3, lastSpoke.size());
        assertEquals("/CDR.action?get", taken().getPath());
        // The from and to times go out as yyyy-MM-ddTHH:mm with the local zone offset, so only the
        // offset's shape is matched.
        assertTrue(URLDecoder.decode(taken().getPath(), "UTF-8").matches("/CDR\\.action\\?lastspoke&anumber=0101"
                + "&operator=op1&from=2026-12-01T10:00[+-]\\d{4}&to=2026-12-02T11:30[+-]\\d{4}"));

        answer(calls);
        // Null times leave out the from and to parameters, and the number and operator are
        // URL-encoded.
        assertEquals(3, user.lastSpokeToAnum("+46101", "op&1", null, null).size());
        assertEquals("/CDR.action?lastspoke&anumber=%2B46101&operator=op%261", taken().getPath());
    }

    @Test
    public void voicemail() throws Exception {
        String voicemails = "{'responsecode':200,'voicemails':["
                + "{'id':1,'uniqueid':'u1','duration':10,'callerid':'0101','state':'read','date':'2026-12-01 10:00:00'},"
                + "{'id':2,'uniqueid':'u2','duration':5,'callerid':'Unknown','state':'unread','date':'2026-12-02 10:00:00'}]}";
        answer(voicemails);
        answer(voicemails);
        answer("{'responsecode':200,'anumbers':['0102','0103']}");
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] { 'R', 'I', 'F', 'F', 0 })));
        answer(OK);

        List<Voicemail> all = user.getVoicemails();
        List<Voicemail> shared = user.getVoicemails("0102");
        List<String> numbers = user.getSharedVoicemailNumbers();
        byte[] audio = user.getVoicemailAudio(all.get(0));
        boolean deleted = user.deleteVoicemail(all.get(0));

        // The list comes back newest first, so u2, which has the later date, comes before u1.
        assertEquals("u2", all.get(0).getUniqueId());
        assertEquals(Voicemail.State.UNREAD, all.get(0).getState());
        // A caller id of Unknown makes isUnknown true.
        assertTrue(all.get(0).isUnknown());
        assertEquals("u1", all.get(1).getUniqueId());
        assertEquals(2, shared.size());
        assertEquals(Arrays.asList("0102", "0103"), numbers);
        assertArrayEquals(new byte[] { 'R', 'I', 'F', 'F', 0 }, audio);
        assertTrue(deleted);
        assertEquals("/Voicemail.action?list", taken().getPath());
        assertEquals("anumber=0102", taken().getBody().readUtf8());
        assertEquals("/Voicemail.action?getVoicemailAnumbers", taken().getPath());
        // Audio is fetched by unique id in the query string, whereas deletion sends the unique id
        // in the body.
        assertEquals("/Voicemail.action?listen&uniqueid=u2", taken().getPath());
        RecordedRequest remove = taken();
        assertEquals("/Voicemail.action?remove", remove.getPath());
        assertEquals("uniqueid=u2", remove.getBody().readUtf8());
    }

    @Test
    public void accountAndFeatures() throws Exception {
        // An account with every optional part present: an operator with one server, a mobile
        // extension, XMPP credentials and one MEXA user.
        answer("{'responsecode':200,'user':{'anumber':'0101',"
                + "'operators':{'ida':{'username':'op','password':'pw','servers':[{'host':'ida.example','port':5222,'weight':1}]}},"
                + "'mobileextension':{'extension':'201','dialdelay':5,'state':'active'},"
                + "'xmppcredentials':{'username':'xu','password':'xp'},"
                + "'mexausers':[{'accessnumber':'0700','password':'mp'}]}}");
        answer("{'responsecode':200,'sipserver':'sip.example','username':'alice','password':'sp',"
                + "'useragent':'Phone','expire':'2026-12-31 23:59:59'}");
        answer("{'responsecode':200,'hasfeature':true}");
        answer("{'responsecode':200,'features':{'sipuser':true,'mobile':false}}");
        answer("{'responsecode':200,'version_supported':true}");

        Account account = user.getAccount();
        SIPCredentials sip = user.getSIPCredentials();
        boolean hasSip = user.hasFeature(Feature.SIP);
        assertEquals(Collections.singleton(Feature.SIP), user.hasFeatures(Feature.SIP, Feature.MOBILE));
        assertTrue(user.isVersionSupported());

        assertEquals("ida.example", account.getOperator(Operator.OperatorType.IDA).getServer().getHost());
        // A state of "active" gives ACTIVE; any other text would give INACTIVE.
        assertEquals(Account.MobileExtension.State.ACTIVE, account.getMobileExtension().getState());
        assertEquals(5, account.getMobileExtension().getDialDelay());
        assertEquals("xu", account.getXMPPCredentials().getUsername());
        assertEquals("0700", account.getMEXAUsers().get(0).getAccessNumber());
        assertEquals("sp", sip.getPassword());
        // The expiry string is parsed in the local zone, the same way SimpleDateFormat parses by
        // default.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-31 23:59:59"), sip.getExpire());
        assertTrue(hasSip);
        // Discards the account request.
        taken();
        RecordedRequest credentials = taken();
        assertEquals("/Account.action?getSIPCredentials", credentials.getPath());
        // The password sent for SIP credentials is matched only by its form, 32 lowercase hex
        // digits.
        assertTrue(credentials.getBody().readUtf8().matches("password=[0-9a-f]{32}"));
        assertEquals("feature=sipuser", taken().getBody().readUtf8());
        // hasFeatures sends the features as a comma list and returns only those answered true.
        assertEquals("features=sipuser,mobile", body(taken()));
        assertEquals("/ApiClient.action?checkversion", taken().getPath());
    }

    @Test
    public void settings() throws Exception {
        // The second setting has no value, which must still parse.
        answer("{'responsecode':200,'settings':[{'name':'lang','value':'sv','locked':true},"
                + "{'name':'rings','locked':false}]}");
        answer(OK);

        List<Setting> settings = user.getSettings();
        boolean saved = user.saveSetting(new Setting("rings", "3"));

        assertEquals("lang", settings.get(0).getName());
        assertEquals("sv", settings.get(0).getValue());
        assertTrue(settings.get(0).isLocked());
        // The value-less setting parses with locked set to false.
        assertFalse(settings.get(1).isLocked());
        assertTrue(saved);
        // Discards the settings request.
        taken();
        RecordedRequest set = taken();
        assertEquals("/Settings.action?set", set.getPath());
        // saveSetting posts the name and value as form fields.
        assertEquals("name=rings&value=3", set.getBody().readUtf8());
    }

    @Test
    public void presence() throws Exception {
        // The DESKTOP identifier is sent as feature=ida.
        user.setFeatureIdentifier(HomeUser.FeatureIdentifier.DESKTOP);
        // Three kinds of entry, extensions, opening-hour numbers and voicemail numbers, are merged
        // into one map keyed by extension, each tagged with its own PresenceType.
        answer("{'responsecode':200,'extensions':[{'extension':'201','name':'Bob','position':2,"
                + "'profile':{'description':'Lunch','until':'2026-12-18 13:00:00','available':false,'operatornote':'1 pm'},"
                + "'calls':[{'callerid':'0101','linestatus':'up','direction':'in'}],"
                + "'geoposition':{'accuracy':10,'longitude':18.07,'latitude':59.33,'updated':'2026-12-18 12:00:00'},"
                + "'canreceive':['sms','im']}],"
                + "'opening_hours':[{'extension':'0100','type':'mainanumber'}],"
                + "'voicemailanumbers':[{'extension':'0199'}]}");

        Map<String, Presence> presence = user.getPresence();

        Presence bob = presence.get("201");
        assertEquals(Presence.PresenceType.EXTENSION, bob.getPresenceType());
        assertEquals("Bob", bob.getName());
        assertEquals(2, bob.getPosition());
        assertEquals("Lunch", bob.getProfileDescription());
        assertEquals("1 pm", bob.getProfileOperatorNote());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 13:00:00"), bob.getProfileUntil());
        assertFalse(bob.isAvailable());
        assertEquals(Presence.LineStatus.UP, bob.getCalls().get(0).getLineStatus());
        assertEquals(Presence.Direction.IN, bob.getCalls().get(0).getDirection());
        assertEquals("0101", bob.getCalls().get(0).getCallerId());
        // A delta of 0.0 requires the parsed latitude to equal the reply's value exactly.
        assertEquals(59.33, bob.getGeoPosition().getLatitude(), 0.0);
        assertTrue(bob.supportsMessageMethod(Message.MessageMethod.SMS));
        assertTrue(bob.supportsMessageMethod(Message.MessageMethod.IM));
        assertEquals(Presence.PresenceType.MAINANUMBER, presence.get("0100").getPresenceType());
        // An opening-hour entry carries no profile.
        assertFalse(presence.get("0100").hasProfile());
        assertEquals(Presence.PresenceType.VOICEMAIL, presence.get("0199").getPresenceType());
        RecordedRequest request = taken();
        assertEquals("/Presence.action?get", request.getPath());
        assertEquals("feature=ida", request.getBody().readUtf8());
    }

    @Test
    public void calendar() throws Exception {
        answer("{'responsecode':200,'events':[{'start':'2026-12-24 12:00:00','normal':false,'profile':'Holiday'},"
                + "{'start':'2026-12-27 08:00:00','normal':true,'profile':'Available'}]}");

        Calendar calendar = user.getCalendar();

        Calendar.Event holiday = calendar.getEvents().get(0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-24 12:00:00"), holiday.getStartDateTime());
        assertFalse(holiday.isNormal());
        assertEquals("Holiday", holiday.getProfileName());
        assertTrue(calendar.getEvents().get(1).isNormal());
        assertEquals("/Calendar.action?getscheduledevents", taken().getPath());
    }

    @Test
    public void mobile() throws Exception {
        // Builds three day keys relative to now: today, the same day one year back, and a day in
        // the same year six months away. For example, month index 9 becomes (9 + 6) % 12 = 3.
        SimpleDateFormat days = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Calendar date = java.util.Calendar.getInstance();
        String today = days.format(date.getTime());
        date.add(java.util.Calendar.YEAR, -1);
        String lastYear = days.format(date.getTime());
        date.add(java.util.Calendar.YEAR, 1);
        date.set(java.util.Calendar.MONTH, (date.get(java.util.Calendar.MONTH) + 6) % 12);
        String otherMonth = days.format(date.getTime());
        answer("{'responsecode':200,'roaming':{'cutoff-number':'0700','usage':'12','cutoff':'active'}}");
        answer(OK);
        answer("{'responsecode':200,'cutoff':'deactivated'}");
        // The month total counts only the current month's day entries, so it is 5: last year's 7
        // and the 11 from six months away are left out.
        answer("{'responsecode':200,'usage':{'grouped_by_month':[{'period':'2026-11','amount':100}],"
                + "'grouped_by_day':[{'period':'" + today + "','amount':5},{'period':'" + lastYear + "','amount':7},"
                + "{'period':'" + otherMonth + "','amount':11}]}}");
        // Four one-byte charts numbered 0 to 3, so each chart call can be matched to its own
        // reply.
        for (int chart = 0; chart < 4; chart++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] { (byte) chart })));
        }
        answer("{'responsecode':200,'apn':[{'name':'internet','type':'data'},{'name':'mms.example','type':'mms'}]}");

        RoamingCutOff cutOff = user.getRoamingCutOff();
        boolean reset = user.resetRoamingCutOff();
        Response.RoamingCutOffResponse toggled = user.toggleRoamingCutOff();
        DataUsage usage = user.getDataUsage();
        byte[] day = user.getDataUsageChartDay(true);
        byte[] daySized = user.getDataUsageChartDay(320, 200, false);
        byte[] month = user.getDataUsageChartMonth(true);
        byte[] monthSized = user.getDataUsageChartMonth(320, 200, false);
        List<APN> apns = user.listAPN();

        assertEquals("0700", cutOff.getAccessNumber());
        assertEquals(RoamingCutOff.RoamingCutOffState.ACTIVE, cutOff.getState());
        assertTrue(reset);
        // A cutoff answer of "deactivated" makes wasDeactivated true and wasActivated false.
        assertTrue(toggled.wasDeactivated());
        assertFalse(toggled.wasActivated());
        assertEquals(5, usage.getMonthTotal());
        assertEquals(Long.valueOf(100), usage.getMonthUsage("2026-11"));
        assertEquals(Long.valueOf(7), usage.getDayUsage(lastYear));
        assertArrayEquals(new byte[] { 0 }, day);
        assertArrayEquals(new byte[] { 1 }, daySized);
        assertArrayEquals(new byte[] { 2 }, month);
        assertArrayEquals(new byte[] { 3 }, monthSized);
        assertEquals(APN.APNType.DATA, apns.get(0).getType());
        assertEquals("mms.example", apns.get(1).getName());
        assertEquals(APN.APNType.MMS, apns.get(1).getType());
        assertEquals("/Mobile.action?getRoamingCutOff", taken().getPath());
        assertEquals("/Mobile.action?resetRoamingCutOff", taken().getPath());
        assertEquals("/Mobile.action?toggleRoamingCutOff", taken().getPath());
        assertEquals("/Mobile.action?getDataUsage", taken().getPath());
        RecordedRequest dayChart = taken();
        assertEquals("/Mobile.action?getUsageChartByDay", dayChart.getPath());
        // Without a size only invertfont is sent; the sized variants put width and height before
        // it.
        assertEquals("invertfont=true", dayChart.getBody().readUtf8());
        assertEquals("width=320&height=200&invertfont=false", taken().getBody().readUtf8());
        assertEquals("/Mobile.action?getUsageChartByMonth", taken().getPath());
        assertEquals("width=320&height=200&invertfont=false", taken().getBody().readUtf8());
        assertEquals("/Mobile.action?listapn", taken().getPath());
    }

    @Test
    public void calls() throws Exception {
        // Nine OK replies for nine requests: dial, mexa, hangup, blind, attended start and
        // complete, cancelled start and cancel, and toggle.
        for (int answers = 0; answers < 9; answers++) {
            answer(OK);
        }

        assertTrue(user.call("0102", false, true));
        assertTrue(user.callThroughMexa("0700", "0102"));
        assertTrue(user.hangupCall());
        assertTrue(user.newTransfer().blind("0103"));
        Transfer attended = user.newTransfer();
        assertTrue(attended.start("0104"));
        assertTrue(attended.complete());
        Transfer cancelled = user.newTransfer();
        assertTrue(cancelled.start("0105"));
        assertTrue(cancelled.cancel());
        assertTrue(user.newTransfer().toggle());

        RecordedRequest dial = taken();
        assertEquals("/Dial.action?dial", dial.getPath());
        // The two flags go out as onlycallmex and autoanswer.
        assertEquals("bnr=0102&onlycallmex=false&autoanswer=true", dial.getBody().readUtf8());
        RecordedRequest mexa = taken();
        assertEquals("/Mexa.action?autodial", mexa.getPath());
        assertEquals("target=0102&mexa=0700", mexa.getBody().readUtf8());
        assertEquals("/Hangup.action?hangup", taken().getPath());
        RecordedRequest blind = taken();
        assertEquals("/Transfer.action?start&blind=true", blind.getPath());
        assertEquals("destination=0103", blind.getBody().readUtf8());
        RecordedRequest start = taken();
        assertEquals("/Transfer.action?start&blind=false", start.getPath());
        assertEquals("destination=0104", start.getBody().readUtf8());
        assertEquals("/Transfer.action?complete", taken().getPath());
        // Discards the second start request.
        taken();
        assertEquals("/Transfer.action?cancel", taken().getPath());
        assertEquals("/Transfer.action?toggle", taken().getPath());
    }

    @Test
    public void messages() throws Exception {
        answer(OK);
        answer(OK);
        // Times are epoch milliseconds, and a type of chat maps to the IM method.
        String log = "{'responsecode':200,'messages':[{'to':'0102','from':'0101','message':'Hi','direction':'out',"
                + "'type':'sms','time':1765000000000},{'to':'0101','from':'0102','message':'Yo','direction':'in',"
                + "'type':'chat','time':1765000060000}]}";
        answer(log);
        answer(log);
        answer(log);
        // An email message has no number; the address is set separately.
        Message email = new Message(Message.MessageMethod.EMAIL, null, "See you");
        email.setEmail("bob@example.com");

        assertTrue(user.sendSms(new SMS("0102", "Hello")));
        assertTrue(user.sendMessage(email));
        List<Message> messages = user.getMessageLog("0102");
        user.getMessageLog("0102", true);
        user.getMessageLog(null, "bob@example.com", false);

        assertEquals(Message.MessageDirection.OUTGOING, messages.get(0).getDirection());
        assertEquals(Message.MessageMethod.SMS, messages.get(0).getMethod());
        assertEquals("Hi", messages.get(0).getMessage());
        assertEquals(new Date(1765000000000L), messages.get(0).getDate());
        assertEquals(Message.MessageDirection.INCOMING, messages.get(1).getDirection());
        assertEquals(Message.MessageMethod.IM, messages.get(1).getMethod());
        assertEquals("0102", messages.get(1).getFrom());
        RecordedRequest sms = taken();
        assertEquals("/SMS.action?send", sms.getPath());
        assertEquals("destination=0102&message=Hello", sms.getBody().readUtf8());
        RecordedRequest send = taken();
        assertEquals("/Message.action?send", send.getPath());
        // The message is sent as JSON in the msg form field, with a methods array naming email.
        JSONObject msg = new JSONObject(body(send).substring("msg=".length()));
        assertEquals("email", msg.getJSONArray("methods").getString(0));
        assertEquals("bob@example.com", msg.getString("email"));
        assertEquals("See you", msg.getString("message"));
        RecordedRequest getlog = taken();
        assertEquals("/Message.action?getlog", getlog.getPath());
        assertEquals("bpart=0102&global=false", getlog.getBody().readUtf8());
        assertEquals("bpart=0102&global=true", taken().getBody().readUtf8());
        // With a null b-part, only the email and global fields are sent.
        assertEquals("email=bob@example.com&global=false", body(taken()));
    }

    @Test
    public void location() throws Exception {
        answer(OK);

        assertTrue(user.sendGeoLocation(59.33, 18.07, 25));

        RecordedRequest request = taken();
        assertEquals("/Location.action?set", request.getPath());
        // Latitude, longitude and accuracy are sent as lat, lng and accuracy, in that order.
        assertEquals("lat=59.33&lng=18.07&accuracy=25", request.getBody().readUtf8());
    }

    @Test
    public void clientReports() throws Exception {
        answer(OK);
        answer(OK);
        answer(OK);

        assertTrue(user.report("stack trace", "inst1", ReportReason.CRASH));
        assertTrue(user.report("timer", "inst1", ReportReason.TIMER, "1.2", "1765000000"));
        assertTrue(user.dumpData("state", new JSONObject().put("calls", 2)));

        RecordedRequest crash = taken();
        // Without a version and creation time, both parameters are still sent, but empty.
        assertEquals("/ClientLog.action?reportlog&reason=CRASH&instanceid=inst1&version=&creationTime=", crash.getPath());
        assertEquals("data=stack trace", body(crash));
        assertEquals("/ClientLog.action?reportlog&reason=TIMER&instanceid=inst1&version=1.2&creationTime=1765000000",
                taken().getPath());
        RecordedRequest dump = taken();
        // dumpdata names the identifier and format=json in the query and carries the JSON in the
        // payload field.
        assertEquals("/ClientLog.action?dumpdata&identifier=state&format=json", dump.getPath());
        assertEquals("payload={\"calls\":2}", body(dump));
    }

    @Test
    public void operatorsAndCustomers() throws Exception {
        answer("{'responsecode':200,'customers':[{'id':7,'name':'Acme'},{'id':8,'name':'Globex'}]}");
        answer("{'responsecode':200,'customerids':[7,9]}");
        answer("{'responsecode':200,'accounts':[{'customerid':7,'anum':'0105'}]}");

        List<Customer> customers = user.getSharedOperators();
        List<Integer> accessible = user.getAccessibleCustomers(7);
        List<SharedAccount> accounts = user.getSharedAccounts();

        assertEquals(7, customers.get(0).getId());
        assertEquals("Globex", customers.get(1).getName());
        // Accessible ids come back as integers in reply order, including 9, which is not among the
        // listed customers.
        assertEquals(Arrays.asList(7, 9), accessible);
        assertEquals(7, accounts.get(0).getCustomerId());
        assertEquals("0105", accounts.get(0).getAnumber());
        assertEquals("/Operator.action?getsharedoperators=true", taken().getPath());
        assertEquals("/Customer.action?getAccessibleCustomers&customerid=7", taken().getPath());
        assertEquals("/Operator.action?getallsharedaccounts=true", taken().getPath());
    }

    @Test
    public void video() throws Exception {
        // A relay reply has a uid and two ports, while a mirror reply has one port and no uid.
        answer("{'responsecode':200,'uid':'r1','ports_1':4000,'ports_2':4001,'ip':'127.0.0.1'}");
        answer("{'responsecode':200,'port_1':5000,'ip':'127.0.0.1'}");

        VideoRelay relay = user.requestVideoRelay();
        VideoRelay mirror = user.requestVideoMirror();

        assertFalse(relay.isMirror());
        assertEquals("r1", relay.getUniqueId());
        assertEquals(4000, relay.getLocalPort());
        assertEquals(4001, relay.getRemotePort());
        assertEquals("127.0.0.1", relay.getIP());
        assertTrue(mirror.isMirror());
        // With no uid in the reply the unique id is null, and the mirror's single port is returned
        // as the remote port.
        assertNull(mirror.getUniqueId());
        assertEquals(5000, mirror.getRemotePort());
        assertEquals("/VideoRelay.action?setupRelay", taken().getPath());
        assertEquals("/VideoRelay.action?setupMirror", taken().getPath());
    }
}
