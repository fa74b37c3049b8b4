/*
 * Tests of contact work against the mock server. Fetching all contacts without a feature
 * identifier fails before any request is sent. The query builder turns each requirement, the
 * search method, the contact type, the sort order and each flag into one URL parameter, and it
 * refuses a repeated field or a second search method. An upload encodes the avatar and
 * shared-state fields into its multipart body. The helpers create avatar files in a temporary
 * folder and run one upload against one lined-up reply, returning the sent body for the
 * assertions.
 */
package se.valtatix.homeapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder.QueryField;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.homeapiclient.dao.HomeJSONParser;

/**
 * The rules of the contact query builder and of the contact upload.
 */
public class ContactsTest extends MockHomeServerTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so avatar files with
     * fixed names cannot clash between tests.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void getAllContactsNeedsAFeatureIdentifier() throws Exception {
        try {
            user.getAllContacts();
            fail("no feature identifier is set");
        } catch (IllegalStateException expected) {
        }
        // Zero recorded requests shows that the refusal happens locally, before anything reaches
        // the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aQueryCarriesRequirementsMethodTypeSortOrderAndFlags() throws Exception {
        answer(JobsTest.CONTACTS);
        ContactQueryBuilder query = user.queryContacts()
                .addRequirement(QueryField.FIRSTNAME, "Bo")
                .addExactRequirement(QueryField.EMAIL, "100%@example.com")
                .setSearchMethod(ContactQueryBuilder.QueryMethod.AND)
                .setContactTypeFilter(ContactQueryBuilder.ContactType.SHARED)
                .setSortOrder(ContactQueryBuilder.SortOrder.LASTNAME)
                .setIncludeGlobal(true)
                .setIncludeHidden(true)
                .setIncludeExtraHidden(true)
                .setSharedOperators(true);
        query.setFeatureName("ida");

        query.list();

        // The path is split on ? and & and both lists are sorted, so the check ignores parameter
        // order. For example "/Contact.action?query&feature=ida" splits into "/Contact.action",
        // "query" and "feature=ida".
        List<String> parts = new ArrayList<String>(Arrays.asList(taken().getPath().split("[?&]")));
        // A plain requirement is wrapped in percent signs, so Bo is sent as %25Bo%25 once
        // URL-encoded. An exact requirement keeps its value as given, with its literal % escaped
        // by a backslash (%5C%25) and @ encoded as %40.
        List<String> expected = new ArrayList<String>(Arrays.asList("/Contact.action", "query",
                "firstname=%25Bo%25", "email=100%5C%25%40example.com", "querymethod=AND", "type=shared",
                "sortorder=LASTNAME", "alsosharedoperators=true", "includeglobal=true", "showhidden=true",
                "showextrahidden=true", "feature=ida"));
        Collections.sort(parts);
        Collections.sort(expected);
        assertEquals(expected, parts);
    }

    @Test
    public void aFieldOrTheSearchMethodTwiceIsRefused() {
        ContactQueryBuilder query = user.queryContacts().addRequirement(QueryField.LASTNAME, "Sm")
                .setSearchMethod(ContactQueryBuilder.QueryMethod.OR);
        try {
            // LASTNAME is already set, so adding it again throws IllegalArgumentException even as
            // an exact requirement; a second setSearchMethod is refused the same way.
            query.addExactRequirement(QueryField.LASTNAME, "Smith");
            fail("a field twice must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            query.setSearchMethod(ContactQueryBuilder.QueryMethod.AND);
            fail("the search method twice must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anUploadSendsTheAvatarAsItIsGiven() throws Exception {
        Contact personal = HomeJSONParser.parseContact(new JSONObject(
                "{'_id':'c1','_displayname':'Bob','_type':'personal'}".replace('\'', '"')));
        Contact shared = HomeJSONParser.parseContact(new JSONObject(
                "{'_id':'c3','_displayname':'Desk','_type':'shared'}".replace('\'', '"')));
        // Each pair gives a file name and the Content-Type the upload must declare for it. Every
        // file holds the same three bytes, so the declared type can only come from the file name.
        String[][] files = { { "bob.png", "image/png" }, { "bob.jpeg", "image/jpeg" }, { "bob.gif", "image/gif" } };
        for (String[] file : files) {
            ContactUpdater updater = new ContactUpdater();
            updater.updateAvatar(avatar(file[0]));
            String sent = upload(personal, updater);
            assertTrue(sent.contains("name=\"avatartype\"\r\n\r\nupload\r\n"));
            assertTrue(sent.contains("name=\"avatar\"; filename=\"" + file[0] + "\"\r\nContent-Type: " + file[1]));
        }
        ContactUpdater bitmap = new ContactUpdater();
        bitmap.updateAvatar(avatar("bob.bmp"));
        ContactUpdater facebook = new ContactUpdater();
        facebook.updateAvatar("bob.smith");
        ContactUpdater removed = new ContactUpdater();
        removed.removeAvatar();

        // A .bmp avatar is dropped entirely: unlike the png, jpeg and gif cases, the body contains
        // no avatar field at all.
        assertFalse(upload(personal, bitmap).contains("avatar"));
        String sentFacebook = upload(personal, facebook);
        assertTrue(sentFacebook.contains("name=\"avatartype\"\r\n\r\nfacebook\r\n"));
        assertTrue(sentFacebook.contains("name=\"facebookuser\"\r\n\r\nbob.smith\r\n"));
        assertTrue(upload(personal, removed).contains("name=\"avatartype\"\r\n\r\ndisabled\r\n"));
        // A shared contact is sent with shared=true, and because its updater has no avatar change
        // the body carries no avatar field.
        String sentShared = upload(shared, new ContactUpdater());
        assertTrue(sentShared.contains("name=\"shared\"\r\n\r\ntrue\r\n"));
        assertFalse(sentShared.contains("avatar"));
    }

    /**
     * Writes three bytes under the given name, so each test controls only the file name and not
     * the content.
     */
    private File avatar(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), new byte[] { 'I', 'M', 'G' });
        return file;
    }

    /**
     * Each upload uses one reply whose contactid echoes the contact's own id. The helper checks
     * that uploadContact returns that id and then hands back the multipart body as UTF-8 text.
     */
    private String upload(Contact contact, ContactUpdater updater) throws Exception {
        answer("{'responsecode':200,'contactid':'" + contact.getId() + "'}");
        assertEquals(contact.getId(), user.uploadContact(contact, updater));
        return taken().getBody().readUtf8();
    }
}
