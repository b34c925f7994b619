/*
 * Checks push and analytics under Robolectric: logging in a phone account must tag the current
 * ParseInstallation with an email and subscribe it to channels, and the launcher and subject
 * picker must put events into Mixpanel's local SQLite queue. Mixpanel writes that queue after the
 * action returns, so the two mixpanelEvents helpers work as a pair. The outer one retries the
 * inner database read until the expected text appears.
 */
package co.drasalix.snapask.http;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.activity.AskQuestionTest;
import co.drasalix.snapask.activity.ChinaLoginTest;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Parse push channels through the Parse stand-in, and Mixpanel events through the real library. */
@RunWith(RobolectricTestRunner.class)
public class PushAnalyticsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void logInTagsTheInstallationAndSubscribesItsChannels() throws Exception {
        TestApp.startServer();
        ParseConfig.addChannel("Promo");
        // Sits beside "Promo" so the last assertion can show that a configured channel beginning
        // with an underscore is left off the installation, while a plain name is subscribed.
        ParseConfig.addChannel("_promo");
        String phone = ChinaLoginTest.newPhone();
        ChinaLoginTest.registerOnServer(phone, "secret1");
        ChinaLoginTest.logIn(phone, "secret1");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals("86" + phone + "@phone.invalid", installation.get("email"));
        List<String> channels = installation.getList("channels");
        // The message is the whole channel list, so a failure shows what was actually subscribed.
        assertTrue(channels.toString(), channels.containsAll(Arrays.asList("CN", "Student", "Promo")));
        assertFalse(channels.contains("_promo"));
    }

    @Test
    public void subjectChannelsSkipInvalidNames() {
        // The leading-dash name and the empty name are expected to be dropped, and "Chem" is
        // expected to be kept.
        ParseUtils.subscribeWithSubjects(Arrays.asList("Chem", "-x", ""));
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        assertTrue(channels.contains("Chem"));
        assertFalse(channels.contains("-x") || channels.contains(""));
    }

    @Test
    public void launcherEventReachesMixpanelQueue() throws Exception {
        TestApp.launch();
        String events = mixpanelEvents("Login screen opened");
        assertTrue(events, events.contains("\"event\":\"Login screen opened\""));
        assertTrue(events, events.contains("\"Logged in\":true"));
    }

    @Test
    public void subjectEventCarriesTheSubject() throws Exception {
        TestApp.startServer();
        AskQuestionTest.pickSubject();
        String events = mixpanelEvents("\"Subject\"");
        assertTrue(events, events.contains("\"Subject\":\"Mathematics\""));
    }

    /** The events in Mixpanel's queue, once one holds the text or after 10 seconds. */
    private String mixpanelEvents(String expected) throws InterruptedException {
        String events = "";
        // At most 100 reads, 100 ms apart, so about 10 seconds. On timeout it returns the last
        // read, possibly "", and the caller's assertion prints it.
        for (int i = 0; i < 100 && !events.contains(expected); i++) {
            Thread.sleep(100);
            events = mixpanelEvents();
        }
        return events;
    }

    private String mixpanelEvents() {
        // The database file does not exist until Mixpanel stores something. Returning "" here lets
        // the polling loop keep waiting instead of failing on open.
        if (!context.getDatabasePath("mixpanel").exists()) {
            return "";
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder sb = new StringBuilder();
        // The data column of every queued row is joined into one string, so a contains check
        // matches an event in any row.
        try (Cursor c = db.rawQuery("SELECT data FROM events", null)) {
            while (c.moveToNext()) {
                sb.append(c.getString(0));
            }
        } catch (RuntimeException e) {
            // the table is made by the first event
        } finally {
            // Runs in finally so the read-only handle is closed even when the query throws.
            db.close();
        }
        return sb.toString();
    }
}
