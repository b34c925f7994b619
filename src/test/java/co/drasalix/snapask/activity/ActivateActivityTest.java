/*
 * Drives ActivateActivity directly through its own ActivityController, not through TestApp's
 * screen driver, and checks its saved log-in, email log-in, Facebook, sign-up, tutor document and
 * back steps against the server TestApp starts. Accounts are made ahead of a test with register(),
 * each with a fresh nanosecond-based email. open() sets the activity up and run() lets the looper
 * and started services work; click() calls run() after each tap, so the next assertion sees the
 * server's reply and any toast. Activities the screen starts are not followed: tests take them
 * from the shadow activity and answer them by hand with receiveResult.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.fragment.AlertDialogFragment;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The email flow of ActivateActivity (splash, log-in, Facebook, sign-up, back) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {
    /**
     * Shared by register() and the sign-up form, so an account made either way logs in with it.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Kept so a test can pause and resume the screen or recreate it.
     */
    private ActivityController<ActivateActivity> ctl;
    /**
     * Reassigned after a recreate, so later findViewById calls reach the new instance and not the
     * destroyed one.
     */
    private Activity a;

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    private static String newEmail() {
        // System.nanoTime() differs on each call, so a sign-up never meets an address an earlier
        // test already registered.
        return "a" + System.nanoTime() + "@example.com";
    }

    /** An account made on the stand-in server beforehand, as another device would. */
    private static void register(String email, String fbId) throws IOException {
        Map<String, String> p = new HashMap<>();
        p.put("email", email);
        p.put("password", PASSWORD);
        // The remainder keeps at most eight digits, e.g. 123456789012 % 100000000 = 56789012;
        // leading zeros drop, so the number can be shorter.
        p.put("phone", String.valueOf(System.nanoTime() % 100000000L));
        p.put("username", "Amy");
        p.put("country_code", "852");
        if (fbId != null) {
            p.put("facebook_id", fbId);
        }
        // The account is made with one GET through NetUtil, outside any activity, after the port
        // is set for buildUrl.
        APIUtil.setServPort(4000);
        NetUtil.httpGet(APIUtil.buildUrl("register", p));
    }

    private void open() {
        ctl = Robolectric.buildActivity(ActivateActivity.class).setup();
        a = ctl.get();
        // Two seconds of looper time lets work that setup posted with a delay run before run()
        // drains the services.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        run();
    }

    /** Lets the handlers, the started services and the screen changes run. */
    private void run() {
        // Two rounds, because a service's reply can post work that starts another service, which
        // only the next round runs.
        for (int i = 0; i < 2; i++) {
            TestApp.runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        View v = a.findViewById(id);
        // performClick fires even on a hidden or disabled view, so without this check a test could
        // press a button a person cannot.
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        run();
    }

    private void assertLandedOnStudentHome(String email) {
        // If no activity was started, next is null and the test fails on reading its component.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, next.getStringExtra("email"));
        // The splash must also close itself, not only start MainActivity.
        assertTrue(a.isFinishing());
    }

    private void fillSignUpForm(String email) {
        // The sign-up screen is opened and filled before next sends it;
        // takenEmailIsRefusedAtSignUp shows the email is refused at this step.
        click(R.id.activate_signup);
        type(R.id.activate_signup_email, email);
        type(R.id.activate_signup_password, PASSWORD);
        type(R.id.activate_signup_username, "Amy");
        click(R.id.activate_next);
    }

    /** Location HK, phone, and the SMS code read from the server's console, to the role step. */
    private void verifyPhone() {
        // The first next, with no location chosen, must be refused with a toast before HK is
        // picked.
        click(R.id.activate_next);
        assertEquals("Please choose your location", ShadowToast.getTextOfLatestToast());
        click(R.id.location_hk);
        click(R.id.activate_next);
        assertEquals("+852", text(R.id.activate_country_code));
        type(R.id.activate_phone, String.valueOf(System.nanoTime() % 100000000L));
        // The server prints the SMS on this same System.out, so swapping it in captures the code;
        // the finally puts the console back even if the click fails.
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        System.setOut(new PrintStream(sms, true));
        try {
            click(R.id.activate_next);
        } finally {
            System.setOut(console);
        }
        String code = null;
        // The loop keeps the last match, so when several codes were printed the newest one is
        // used.
        for (Matcher m = Pattern.compile("your code is (\\d{4})").matcher(sms.toString()); m.find(); ) {
            code = m.group(1);
        }
        // A code that cannot match is tried first: "0000" unless the real code is "0000", then
        // "1111"; for 4821 it enters 0000 and expects the mismatch toast. If no code was printed,
        // code is null and equals throws.
        enterCode(code.equals("0000") ? "1111" : "0000");
        assertEquals("The code provided does not match the expected value", ShadowToast.getTextOfLatestToast());
        enterCode(code);
    }

    private void enterCode(String code) {
        // One digit per box, so code must be exactly four characters or substring throws.
        int[] boxes = {R.id.activate_code_0, R.id.activate_code_1, R.id.activate_code_2, R.id.activate_code_3};
        for (int i = 0; i < 4; i++) {
            type(boxes[i], code.substring(i, i + 1));
        }
        click(R.id.activate_next);
    }

    /** Takes a document photo with the camera, lets it be cropped, and types its type. */
    private void takePhoto(String type) throws IOException {
        click(R.id.activate_upload_doc_image_frame);
        // Item 0 of the chooser dialog is the choice that starts the camera, whose request carries
        // EXTRA_OUTPUT below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        run();
        Intent camera = shadowOf(a).getNextStartedActivity();
        // The test plays the camera: it writes the photo itself to the file the request names.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            // A few bytes, so the file exists and is not empty.
            out.write(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        }
        // The data is null because the camera wrote to the output file instead of returning an
        // address.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        run();
        // The next started activity is the crop request, answered OK as if cropped in place.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        run();
        type(R.id.activate_upload_doc_type, type);
        run();
    }

    @Test
    public void savedEmailLogInLogsInFromTheSplash() throws IOException {
        String email = newEmail();
        register(email, null);
        Context ctx = RuntimeEnvironment.getApplication();
        // The preferences are set as an earlier email log-in leaves them, so the splash logs in
        // with no typing.
        PrefManager.getAppPreference(ctx).edit().putString(PrefManager.KEY_STATUS, PrefManager.STATUS_LOGIN)
                .putString(PrefManager.KEY_EMAIL, email).putString(PrefManager.KEY_PASSWORD, PASSWORD).apply();
        PrefManager.saveLogInMethod(ctx, PrefManager.LOG_IN_EMAIL);
        PrefManager.saveLocation(ctx, 0);
        open();
        assertLandedOnStudentHome(email);
    }

    @Test
    public void savedPhoneLogInShowsTheLogInScreen() {
        Context ctx = RuntimeEnvironment.getApplication();
        PrefManager.getAppPreference(ctx).edit().putString(PrefManager.KEY_STATUS, PrefManager.STATUS_LOGIN).apply();
        PrefManager.saveLogInMethod(ctx, PrefManager.LOG_IN_PHONE);
        open();
        assertTrue(a.findViewById(R.id.activate_login_with_email).isShown());
    }

    @Test
    public void loginReplyWithNoSuccessGivesTheServerMessage() {
        // The result field holds JSON as an escaped string inside the outer array, so the status
        // and response sit one level down; the expected text is that response.
        String reply = "[{\"servPort\":4003,\"result\":\"{\\\"status\\\":\\\"error\\\",\\\"response\\\":\\\"Wrong password\\\"}\"}]";
        assertEquals("Wrong password", ActivateActivity.processLoginResult(RuntimeEnvironment.getApplication(),
                new ActivateActivity.ActivationModel(), reply));
    }

    @Test
    public void emailLogInShowsTheServerMessageOnAWrongPassword() throws IOException {
        String email = newEmail();
        register(email, null);
        open();
        type(R.id.activate_login_email, email);
        click(R.id.activate_login_with_email);
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        type(R.id.activate_login_password, "wrong1");
        click(R.id.activate_login_with_email);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        type(R.id.activate_login_password, PASSWORD);
        click(R.id.activate_login_with_email);
        assertLandedOnStudentHome(email);
        assertEquals(PrefManager.LOG_IN_EMAIL, PrefManager.getLogInMethod(a));
    }

    @Test
    public void facebookLogOutThenUnknownUserSignsUpAndKnownUserLogsIn() throws IOException {
        open();
        AccessToken.setCurrentAccessToken(new AccessToken("token", LoginManager.TEST_USER_ID));
        // Pause and resume make the screen read the new token, turning the button into a log-out.
        ctl.pause().resume();
        assertEquals("Log out of Facebook", text(R.id.activate_login_with_facebook));
        click(R.id.activate_login_with_facebook);
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("Log in with Facebook", text(R.id.activate_login_with_facebook));

        // With no token, tapping logs in; an unknown Facebook user goes to sign-up with the email
        // filled in.
        click(R.id.activate_login_with_facebook);
        assertEquals(LoginManager.TEST_USER_EMAIL, text(R.id.activate_signup_email));

        String email = newEmail();
        // The same Facebook id is now registered, so a fresh screen logs that user straight in.
        register(email, LoginManager.TEST_USER_ID);
        open();
        click(R.id.activate_login_with_facebook);
        assertLandedOnStudentHome(email);
    }

    @Test
    public void takenEmailIsRefusedAtSignUp() throws IOException {
        String email = newEmail();
        register(email, null);
        open();
        fillSignUpForm(email);
        assertEquals("Email has already been taken", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.activate_signup_email).isShown() && a.findViewById(R.id.activate_next).isEnabled());
    }

    @Test
    public void studentSignsUpWithEmailAndIsLoggedIn() {
        String email = newEmail();
        open();
        fillSignUpForm(email);
        verifyPhone();
        click(R.id.role_student);
        click(R.id.activate_next);
        // Back from the curriculum step returns to the role step, which must keep student
        // selected.
        a.onBackPressed();
        run();
        assertTrue(a.findViewById(R.id.role_student).isSelected());
        click(R.id.activate_next);
        click(R.id.activate_curriculum_hk_dse);
        click(R.id.activate_next);
        assertLandedOnStudentHome(email);
    }

    @Test
    public void tutorSignsUpAndEmailsTheDocumentPhotos() throws IOException {
        // The tutor flow hands photo files to the camera, so the media provider must answer first.
        Robolectric.setupContentProvider(TestApp.MediaScanner.class, MediaStore.AUTHORITY);
        open();
        fillSignUpForm(newEmail());
        verifyPhone();
        click(R.id.role_tutor);
        click(R.id.activate_next);
        takePhoto("ID card");
        click(R.id.activate_accept);
        takePhoto("HKDSE");
        // A third photo is started and cancelled, so only the two accepted photos should be sent.
        click(R.id.activate_upload_doc_image_frame);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        run();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        run();
        click(R.id.activate_accept);
        click(R.id.activate_complete);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();

        // The started activity is a chooser; the send intent rides inside it as EXTRA_INTENT.
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertArrayEquals(new String[]{a.getString(R.string.registration_email_hk)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> photos = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, photos.size());
        // The second attached photo must point at a file with content, not an empty placeholder.
        assertTrue(new File(photos.get(1).getPath()).length() > 0);
    }

    @Test
    public void tutorAlertShownAgainAfterTheScreenIsRecreatedStillEmails() {
        open();
        AlertDialogFragment.newInstance(a.getString(R.string.activate_register_tutor_alert_message))
                .show(((ActivateActivity) a).getSupportFragmentManager(), null);
        run();
        // recreate() hands back a new instance; the dialog fragment must come back with it and
        // still send the email.
        a = ctl.recreate().get();
        run();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent email = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"registration@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void backStepsBackThroughTheStages() {
        open();
        click(R.id.activate_signup);
        assertTrue(a.findViewById(R.id.activate_signup_email).isShown());
        a.onBackPressed();
        run();
        assertTrue(a.findViewById(R.id.activate_login_with_email).isShown());
        // On the log-in screen back has no earlier stage, so it finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
