/*
 * Signs phone users up and logs them in through the launcher with TestApp, and provides helpers
 * other tests reuse: newPhone makes a number, registerOnServer creates an account over HTTP, and
 * logIn fills in the log-in form. Sign-up goes through the username, phone and password stage,
 * then the four-digit SMS code, then the student or tutor choice. smsCode uses reflection to read
 * the code the server issued from its static map, using the request id the activity holds as the
 * key.
 */
package co.drasalix.snapask.activity;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;


import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.tutorJava.activity.TutorRequestFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone sign-up and log-in from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChinaLoginTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    public static String newPhone() {
        // "139" followed by nanoTime mod 10^8, e.g. 123456789012 gives "13956789012"; a remainder
        // with fewer digits gives a shorter number.
        return "139" + (System.nanoTime() % 100000000L);
    }

    /** A phone account made on the server directly, as another device's sign-up would. */
    public static void registerOnServer(String phone, String password) throws Exception {
        // openStream sends the GET, and the reply is closed unread because only the account's
        // creation matters.
        new URL("http://localhost:4000/api/v1/register_phone?country_code=86&username=Ann&register_as_tutor=false&phone="
                + phone + "&password=" + password).openStream().close();
    }

    @SuppressWarnings("unchecked")
    static String smsCode(String requestId) throws Exception {
        // The server class runs in the same JVM, so its private static smsCodes map can be read
        // directly; an unknown request id yields null.
        Field f = Class.forName("stubserver.StubServer").getDeclaredField("smsCodes");
        f.setAccessible(true);
        return ((Map<String, String>) f.get(null)).get(requestId);
    }

    /** Sign-up up to the SMS code step; returns the code the server sent. */
    static String signUpToCode(TestApp app, String phone) throws Exception {
        app.click("choose_register_button");
        app.type("activate_signup_username", "Amy Lee");
        app.type("activate_signup_phone", phone);
        app.type("activate_signup_password", "secret1");
        app.click("activate_register");
        // The activity's activation model holds the request id the code was issued under, which is
        // the map's key.
        return smsCode(((ChinaLoginActivity) app.current()).mActivationModel.getCode());
    }

    static void enterCode(TestApp app, String code) {
        // One digit per box, activate_code_0 to activate_code_3, so the code must have at least
        // four characters.
        for (int i = 0; i < 4; i++) {
            app.type("activate_code_" + i, code.substring(i, i + 1));
        }
        app.click("proceed_button");
    }

    public static TestApp logIn(String phone, String password) {
        TestApp app = TestApp.launch();
        app.click("choose_login_button");
        app.type("activate_signup_phone", phone);
        app.type("activate_signup_password", password);
        app.click("activate_register");
        return app;
    }

    @Test
    public void studentSignsUpAndLandsOnHomeWithSubjects() throws Exception {
        TestApp app = TestApp.launch();
        enterCode(app, signUpToCode(app, newPhone()));
        app.click("I am a student");
        assertTrue(app.texts(), app.current() instanceof MainActivity);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CoreContentProvider.CONTENT_URI_FOR_SUBJECTS, null, null, null, null);
        assertTrue(c.getCount() > 0);
        c.close();
    }

    @Test
    public void tutorSignsUpAndGoesToRequestForm() throws Exception {
        TestApp app = TestApp.launch();
        enterCode(app, signUpToCode(app, newPhone()));
        app.click("I am a tutor");
        assertTrue(app.texts(), app.current() instanceof TutorRequestFormActivity);
    }

    @Test
    public void wrongSmsCodeShowsTheServiceError() throws Exception {
        TestApp app = TestApp.launch();
        String code = signUpToCode(app, newPhone());
        // Adds one modulo 10000 and pads to four digits by adding 10000 and dropping the first
        // character: "0420" gives 10421, then "0421", and "9999" wraps to "0000".
        enterCode(app, String.valueOf((Integer.parseInt(code) + 1) % 10000 + 10000).substring(1));
        assertEquals("The code provided does not match the expected value", ShadowToast.getTextOfLatestToast());
        // The form stays on the code step after the error.
        app.find("proceed_button");
    }

    @Test
    public void backStepsBackThroughTheStages() throws Exception {
        TestApp app = TestApp.launch();
        enterCode(app, signUpToCode(app, newPhone()));
        app.find("I am a student");
        // Each back press steps back exactly one stage, from role choice to code, to details, to
        // the start choice.
        app.back();
        app.find("proceed_button");
        app.back();
        app.find("activate_signup_username");
        app.back();
        app.find("choose_login_button");
    }

    @Test
    public void registerPressedAgainWhileTheCodeIsSentStillReachesTheCodeStep() throws Exception {
        TestApp app = TestApp.launch();
        app.click("choose_register_button");
        app.type("activate_signup_username", "Amy Lee");
        app.type("activate_signup_phone", newPhone());
        app.type("activate_signup_password", "secret1");
        // performClick without settle leaves the started services queued.
        app.find("activate_register").performClick();
        // only the phone check runs; the code request it then starts is still waiting
        Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Method run = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        run.setAccessible(true);
        // onHandleIntent is protected, so reflection runs the phone check by hand; idling the main
        // looper delivers its reply, which starts the code request that stays unrun.
        run.invoke(Robolectric.buildIntentService(ActivateIntentService.class, check).create().get(), check);
        shadowOf(Looper.getMainLooper()).idle();
        // A second press while that request is pending must still lead to the code step.
        app.click("activate_register");
        app.find("proceed_button");
    }

    @Test
    public void phoneLogInLandsOnHome() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "secret1");
        assertTrue(logIn(phone, "secret1").current() instanceof MainActivity);
    }

    @Test
    public void logInErrorsShowTheirMessages() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "secret1");
        logIn(phone, "wrong12");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        logIn(newPhone(), "secret1");
        assertEquals("No account with this phone number", ShadowToast.getTextOfLatestToast());
        logIn(phone, "abc");
        assertEquals("username number invalid, min 6 characters long", ShadowToast.getTextOfLatestToast());
        // An empty phone must be rejected before any request, with its own message.
        logIn("", "secret1");
        assertEquals("phone number invalid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPhoneLogInLogsInAutomaticallyOnce() throws Exception {
        String phone = newPhone();
        registerOnServer(phone, "secret1");
        logIn(phone, "secret1");
        TestApp app = TestApp.launch();
        // The launch after a successful log-in goes straight to MainActivity, and a stack of one
        // shows nothing was left below it.
        assertTrue(app.current() instanceof MainActivity);
        assertEquals(1, app.stack.size());
    }
}
