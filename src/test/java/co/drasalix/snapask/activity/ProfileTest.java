/*
 * Logs a new phone user in through ChinaLoginTest, opens the profile from home and checks it. edit
 * long-presses a field, types into the dialog's editText and saves. The edited values must reach
 * the preferences and show again when the profile is reopened. Each test starts the server itself
 * because there is no @Before here.
 */
package co.drasalix.snapask.activity;

import android.widget.EditText;


import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.http.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The student's profile, opened from the home screen after a phone log-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static TestApp openProfile(String phone) {
        TestApp app = ChinaLoginTest.logIn(phone, "secret1");
        app.click("profile_button");
        assertTrue(app.current() instanceof ProfileActivity);
        return app;
    }

    private static void edit(TestApp app, String field, String value) {
        // The long press opens the edit dialog, and settle lets it appear before its field is
        // typed into.
        app.find(field).performLongClick();
        app.settle();
        app.type("editText", value);
        app.click("save");
    }

    private static String text(TestApp app, String id) {
        return ((EditText) app.find(id)).getText().toString();
    }

    @Test
    public void infoEditsAreSavedAndShownAgain() throws Exception {
        TestApp.startServer();
        String phone = ChinaLoginTest.newPhone();
        ChinaLoginTest.registerOnServer(phone, "secret1");
        TestApp app = openProfile(phone);
        // "Ann" is the username registerOnServer always sends.
        assertEquals("Ann", ((android.widget.TextView) app.find("username_display")).getText().toString());
        edit(app, "number_display", "5551234");
        edit(app, "university_display", "HKU");
        edit(app, "email_display", "ann@example.com");
        edit(app, "subjects_display", "IB");
        assertEquals("5551234", PrefManager.getProfilePhone(RuntimeEnvironment.getApplication()));
        // Leaving and reopening builds a new profile screen, so the checks below read saved values
        // rather than the text still in the fields.
        app.click("backButton");
        app.click("profile_button");
        assertEquals("5551234", text(app, "number_display"));
        assertEquals("HKU", text(app, "university_display"));
        assertEquals("ann@example.com", text(app, "email_display"));
        assertEquals("IB", text(app, "subjects_display"));
    }

    @Test
    public void historyAndSettingsTabsShow() throws Exception {
        TestApp.startServer();
        String phone = ChinaLoginTest.newPhone();
        ChinaLoginTest.registerOnServer(phone, "secret1");
        TestApp app = openProfile(phone);
        app.click("Payment");
        app.find("Payment history coming soon");
        app.click("Redeem");
        app.find("Redeem history coming soon");
        app.click("Settings");
        // Settings is page 3 counting from 0.
        assertEquals(3, ((android.support.v4.view.ViewPager) app.find("profile_pager")).getCurrentItem());
    }
}
