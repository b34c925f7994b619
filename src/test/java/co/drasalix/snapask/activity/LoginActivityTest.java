/*
 * Starts LoginActivity by its class and sets the Facebook SDK's current AccessToken to pick the
 * path it takes. With no token, the tutor buttons open their screens. With a token for an id the
 * server does not know, log-in fails until registerFacebookUser creates the account.
 * registerFacebookUser registers with the password PasswordGenerationModel derives from the id, so
 * the account can be logged in from the Facebook id alone. Preferences persist between starts
 * within a test, which the last test relies on.
 */
package co.drasalix.snapask.activity;

import android.content.Context;
import android.content.Intent;


import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.PasswordGenerationModel;
import co.drasalix.snapask.tutorJava.activity.TutorMainActivity;
import co.drasalix.snapask.tutorJava.activity.TutorRequestFormActivity;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The legacy Facebook login screen, started by its class. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    /** A Facebook account the server knows, with the password the app derives from the id. */
    static void registerFacebookUser(String fbId, boolean tutor) throws Exception {
        // A fresh phone number also makes the e-mail unique for each account.
        String phone = ChinaLoginTest.newPhone();
        new URL("http://localhost:4000/api/v1/register?country_code=86&username=Fay&email=" + phone + "@fb.example&phone="
                + phone + "&facebook_id=" + fbId + "&register_as_tutor=" + tutor
                + "&password=" + PasswordGenerationModel.generatePassword(fbId)).openStream().close();
    }

    private TestApp start() {
        return TestApp.start(new Intent(context, LoginActivity.class));
    }

    @Test
    public void withoutTokenTheTutorChoicesOpenTheirScreens() {
        AccessToken.setCurrentAccessToken(null);
        TestApp app = start();
        app.click("a_tutor");
        assertTrue(app.current() instanceof TutorRequestFormActivity);
        app = start();
        app.click("switch_button");
        assertTrue(app.current() instanceof TutorMainActivity);
    }

    @Test
    public void aStudentLogsInOnceTheServerKnowsTheFacebookUser() throws Exception {
        // nanoTime as the Facebook id gives every run a user the server has not seen.
        String fbId = String.valueOf(System.nanoTime());
        AccessToken.setCurrentAccessToken(new AccessToken("t", fbId));
        TestApp app = start();
        // With a token but no account, the start fails at once with a toast; after registering,
        // tapping a_student tries again and succeeds.
        assertEquals("Login failed, please try again", ShadowToast.getTextOfLatestToast());
        registerFacebookUser(fbId, false);
        app.click("a_student");
        assertTrue(app.texts(), app.current() instanceof MainActivity);
    }

    @Test
    public void knownFacebookTutorLandsOnTutorHome() throws Exception {
        String fbId = String.valueOf(System.nanoTime());
        registerFacebookUser(fbId, true);
        AccessToken.setCurrentAccessToken(new AccessToken("t", fbId));
        TestApp app = start();
        assertTrue(app.texts(), app.current() instanceof TutorMainActivity);
        // A successful tutor log-in stores status "login" in the preferences.
        assertEquals("login", PrefManager.getAppPreference(context).getString("status", null));
        app = start();
        // A second start with the same token goes on without a second screen on the stack and
        // without any toast.
        assertEquals(app.texts(), 1, app.stack.size());
        assertNull(ShadowToast.getTextOfLatestToast());
        // With the token cleared, the saved log-in alone must still lead to the tutor home.
        AccessToken.setCurrentAccessToken(null);
        assertTrue(start().current() instanceof TutorMainActivity);
    }
}
