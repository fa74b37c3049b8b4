/*
 * Checks how HomeJSONParser.parseDefaultDuration turns a semicolon-separated string into a
 * ProfileDuration, and how Profile.Activation builds request paths from a parsed profile. The
 * duration tests compare ends with System.currentTimeMillis() read just before parsing, so they
 * check ranges rather than exact instants. One test changes the JVM's default Locale and restores
 * it in finally, so later tests see the original.
 */
package se.valtatix.homeapiclient.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The default duration of a profile and the requests of a profile activation.
 */
public class ProfileTest {

    /**
     * Milliseconds; for example DAY is 86 400 000.
     */
    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    @Test
    public void defaultDurationIsIndefiniteRelativeOrFixed() throws Exception {
        assertEquals(ProfileDuration.Type.INDEFINITE, HomeJSONParser.parseDefaultDuration("0").getType());

        long now = System.currentTimeMillis();
        ProfileDuration relative = HomeJSONParser.parseDefaultDuration("1;1;2;3;4");
        assertEquals(ProfileDuration.Type.RELATIVE, relative.getType());
        // After the leading 1 the test expects 1;2;3;4 to end 9 days, 3 hours and 4 minutes from
        // now (788 640 000 ms). The delta of HOUR + MINUTE accepts an end up to 3 660 000 ms off,
        // so an hour's clock change within those days plus the time spent parsing still passes.
        assertEquals(9 * DAY + 3 * HOUR + 4 * MINUTE, relative.getDurationEnd().getTime() - now, HOUR + MINUTE);

        ProfileDuration tomorrow = HomeJSONParser.parseDefaultDuration("2;1;8;30");
        assertEquals(ProfileDuration.Type.FIXED, tomorrow.getType());
        // Calendar.getInstance uses the default time zone, so the hour and minute below are
        // checked in local time.
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTime(tomorrow.getDurationEnd());
        assertEquals(8, end.get(java.util.Calendar.HOUR_OF_DAY));
        assertEquals(30, end.get(java.util.Calendar.MINUTE));
        // Four days bounds the next weekday morning: from Friday 09:00 the next weekday 08:30 is
        // Monday, 2 days 23.5 hours later.
        assertTrue(end.getTimeInMillis() > now && end.getTimeInMillis() < now + 4 * DAY);
        int weekday = end.get(java.util.Calendar.DAY_OF_WEEK);
        assertTrue(weekday != java.util.Calendar.SATURDAY && weekday != java.util.Calendar.SUNDAY);

        // With 0 as the second field the end must be a Monday still in the future.
        end.setTime(HomeJSONParser.parseDefaultDuration("2;0;8;30").getDurationEnd());
        assertEquals(java.util.Calendar.MONDAY, end.get(java.util.Calendar.DAY_OF_WEEK));
        assertTrue(end.getTimeInMillis() > now);
    }

    @Test
    public void fixedDurationsDoNotDependOnTheLocalesFirstDayOfTheWeek() throws Exception {
        Locale locale = Locale.getDefault();
        try {
            for (String firstDay : new String[] { "sun", "mon", "tue", "wed", "thu", "fri", "sat" }) {
                // The u-fw Unicode extension sets the week's first day, which Calendar takes from
                // the default locale; the loop tries each of the seven.
                Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + firstDay));
                long now = System.currentTimeMillis();
                java.util.Calendar end = java.util.Calendar.getInstance();
                end.setTime(HomeJSONParser.parseDefaultDuration("2;0;8;30").getDurationEnd());
                assertEquals(java.util.Calendar.MONDAY, end.get(java.util.Calendar.DAY_OF_WEEK));
                // firstDay is the assertion message, so a failure names the locale that broke it.
                // A Monday end lies at most just under seven days ahead (from Monday 09:00 to the
                // next Monday 08:30), hence the eight-day bound.
                assertTrue(firstDay, end.getTimeInMillis() > now && end.getTimeInMillis() < now + 8 * DAY);
                end.setTime(HomeJSONParser.parseDefaultDuration("2;1;8;30").getDurationEnd());
                assertTrue(firstDay, end.getTimeInMillis() > now && end.getTimeInMillis() < now + 4 * DAY);
            }
        } finally {
            // Restoring the locale keeps this test's locale from leaking into later tests in the
            // same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anyOtherDefaultDurationIsAnIOException() {
        // An unknown leading type "3" and a second field of 2 must both fail with the checked
        // IOException, not with a runtime exception.
        for (String duration : new String[] { "3", "2;2;8;30" }) {
            try {
                HomeJSONParser.parseDefaultDuration(duration);
                fail("'" + duration + "' must be refused");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void activationRequestsCarryWhatIsSet() throws Exception {
        // The same quote swap as in ParsingTest. parseProfiles takes the a-number as its own
        // argument and returns a list, of which this profile is the only entry.
        Profile profile = HomeJSONParser.parseProfiles("0101", new JSONArray(("[{'profileid':1,'plusid':4,'delay':0,"
                + "'active':false,'normal':true,'description':'Out','tandem':'','defaultduration':'0','logins':[]}]")
                .replace('\'', '"'))).get(0);

        // setIndefinite adds the all-zero until value in form encoding, so the space becomes + and
        // the colon %3A. anumber and plusid come from the parsed profile.
        assertEquals("/Profile.action?activate&anumber=0101&plusid=4&until=0000-00-00+00%3A00",
                new Profile.Activation(profile).setIndefinite().toActivateRequest());
        // With a null a-number and nothing set, only plusid follows the verb.
        assertEquals("/Profile.action?activate&plusid=4", new Profile.Activation(null, 4).toActivateRequest());
        // An update request carries the a-number but not the plusid.
        assertEquals("/Profile.action?update&anumber=0101", new Profile.Activation(profile).toUpdateRequest());
    }
}
