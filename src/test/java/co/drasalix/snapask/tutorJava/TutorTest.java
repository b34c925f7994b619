/*
 * Drives the tutor screens under Robolectric against the server TestApp starts before each test.
 * Fresh student accounts post questions over HTTP (ask), and a fresh tutor is registered and
 * logged in through the launcher (tutorHome). The tests then work the UI through TestApp's find,
 * click, type and settle. The server keeps questions from earlier tests, so row finds a question
 * by its unique description rather than by position. waitFor and takePhoto cover screens that
 * appear asynchronously and the camera round trip.
 */
package co.drasalix.snapask.tutorJava;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.drasalix.snapask.R;
import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.activity.ChinaLoginActivity;
import co.drasalix.snapask.activity.ChinaLoginTest;
import co.drasalix.snapask.activity.ProfileActivity;
import co.drasalix.snapask.activity.QuestionRoomActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.PubNubConfig;
import co.drasalix.snapask.service.PubnubIntentService;
import co.drasalix.snapask.tutorJava.activity.TutorImageViewActivity;
import co.drasalix.snapask.tutorJava.activity.TutorMainActivity;
import co.drasalix.snapask.tutorJava.activity.TutorRegistrationPicturesActivity;
import co.drasalix.snapask.tutorJava.activity.TutorRequestFormActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tutor side against the stand-in server: home, open questions, rescue, profile, application. */
@RunWith(RobolectricTestRunner.class)
public class TutorTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test talks to the server, so it is started before each one.
        TestApp.startServer();
    }

    /** An account made on the server, as another device's sign-up would; returns its log-in data. */
    private static JSONObject register(String phone, boolean tutor) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("country_code", "86");
        p.put("phone", phone);
        // The tutor name the rescue test expects in the question room is this "user" plus phone.
        p.put("username", "user" + phone);
        p.put("password", "secret1");
        p.put("register_as_tutor", String.valueOf(tutor));
        // The account is made by a plain GET built by APIUtil.buildUrl, with no screen involved.
        // Only the reply's "data" object is returned; ask reads its "email" and
        // "authentication_token".
        return new JSONObject(NetUtil.httpGet(APIUtil.buildUrl("register_phone", p))).getJSONObject("data");
    }

    /** A new student's device asks a Mathematics question with a photo; returns the question's id. */
    private static int ask(String description) throws Exception {
        JSONObject student = register(ChinaLoginTest.newPhone(), false);
        File photo = File.createTempFile("question", ".jpg");
        // A blank 64×48 RGB image is written as a real JPEG so the list can load a picture. The
        // SOS test then checks the row's image view has a drawable.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The multipart body carries the student's credentials, the subject id, the description
        // and the photo. The SOS test expects the resulting row to show Mathematics.
        HttpEntity e = MultipartEntityBuilder.create().addTextBody("email", student.getString("email"))
                .addTextBody("auth_token", student.getString("authentication_token")).addTextBody("subject_id", "1")
                .addTextBody("description", description)
                .addBinaryBody("picture", photo, ContentType.create("image/jpeg"), photo.getName()).build();
        HttpURLConnection c = (HttpURLConnection) new URL(APIUtil.getBaseUrl() + "/api/v1/questions/add_new.json").openConnection();
        c.setDoOutput(true);
        // The content type comes from the entity so it carries the same multipart boundary the
        // body is written with. A hand-written header would not match.
        c.setRequestProperty("Content-Type", e.getContentType().getValue());
        e.writeTo(c.getOutputStream());
        // A Scanner delimited by "\\A", the start of input, returns the whole response body from
        // one next() call. The question's id is then read from data.id.
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data").getInt("id");
    }

    /** A new tutor logged in with the phone through the launcher, on the tutor home. */
    private static TestApp tutorHome(String phone) throws Exception {
        register(phone, true);
        TestApp app = ChinaLoginTest.logIn(phone, "secret1");
        // If the log-in lands on any other screen, the failure message lists the visible texts.
        assertTrue(app.texts(), app.current() instanceof TutorMainActivity);
        return app;
    }

    /**
     * The SOS list's row that shows the description, scrolled into view once the list has loaded it
     * (the server keeps other tests' open questions, listed oldest first).
     */
    private static View row(TestApp app, String description) {
        ListView list = (ListView) app.find("quetions_listview");
        // Up to 20 rounds with a settle between them, because the list fills asynchronously and
        // may not yet hold the question.
        for (int tries = 0; tries < 20; tries++) {
            // Scans from the end: the list is oldest first, so a question just asked sits near the
            // bottom behind other tests' questions.
            for (int i = list.getCount() - 1; i >= 0; i--) {
                // getView with a null convertView builds a fresh view for item i. This reads its
                // description whether or not that item is on screen.
                if (description.equals(text(list.getAdapter().getView(i, null, list)))) {
                    list.setSelection(i);
                    app.settle();
                    // Maps the adapter position to a child index. Item 25 with first visible
                    // position 22 is child 3.
                    View row = list.getChildAt(i - list.getFirstVisiblePosition());
                    // After scrolling, the child can still be missing or show another item until
                    // layout catches up. Then it breaks out and retries after another settle.
                    if (row != null && description.equals(text(row))) {
                        return row;
                    }
                    break;
                }
            }
            app.settle();
        }
        // Fails with the description sought and everything visible.
        throw new AssertionError("no row '" + description + "' on " + app.texts());
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.description_textview)).getText().toString();
    }

    private static void waitFor(TestApp app, Class<?> screen) {
        // Settles at most 20 times while the current screen is not yet of the wanted class. The
        // assertion then prints the visible texts if it never arrives.
        for (int i = 0; i < 20 && !screen.isInstance(app.current()); i++) {
            app.settle();
        }
        assertTrue(app.texts(), screen.isInstance(app.current()));
    }

    @Test
    public void sosTabListsOpenQuestionsAndPullToRefreshReloads() throws Exception {
        ask("Find the circumcentre");
        TestApp app = tutorHome(ChinaLoginTest.newPhone());
        View row = row(app, "Find the circumcentre");
        app.find("Find the circumcentre");
        // The row's question image must have a drawable, so the picture uploaded by ask was
        // loaded.
        assertTrue(((ImageView) row.findViewById(R.id.question_image)).getDrawable() != null);
        app.find("Mathematics");

        ask("Balance the equation");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) app.find("swipeRefreshLayout");
        // The refresh listener is read from SwipeRefreshLayout's private mListener and called
        // directly. This runs the same reload a pull gesture would, with no drag to simulate.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        app.settle();
        // The reload is expected to show the refresh toast.
        assertEquals(app.current().getString(R.string.refresh_toast), ShadowToast.getTextOfLatestToast());
        // The second question was asked after the first load, so finding its row shows the reload
        // fetched fresh data.
        row(app, "Balance the equation");
        app.find("Balance the equation");
    }

    @Test
    public void aListThatCannotLoadShowsTheEmptyText() {
        // An unusable token makes the list load fail. The test expects the askQuestionText view to
        // be present in that case.
        TestApp app = TestApp.start(new Intent(ctx, TutorMainActivity.class).putExtra("token", "not-a-token"));
        app.find("askQuestionText");
    }

    @Test
    public void aPictureOpensFullScreenAndATapClosesIt() throws Exception {
        ask("Name this bond");
        TestApp app = tutorHome(ChinaLoginTest.newPhone());
        row(app, "Name this bond").findViewById(R.id.question_image).performClick();
        waitFor(app, TutorImageViewActivity.class);
        app.find("Name this bond");
        assertTrue(((ImageView) app.find("hidden_image_view")).getDrawable() != null);
        // Tapping the full-screen image returns to the tutor home.
        app.click("hidden_image_view");
        assertTrue(app.current() instanceof TutorMainActivity);
    }

    @Test
    public void rescueGreetsTheStudentAndOpensTheRoomAsTheTutor() throws Exception {
        int questionId = ask("Help with limits");
        // A one-element array lets the anonymous callback hand the message back to the test
        // method.
        String[] heard = new String[1];
        // Subscribes to the question's channel with the app's keys before the rescue, so the
        // greeting the tutor side publishes is captured in heard.
        new Pubnub(PubNubConfig.publishKey, PubNubConfig.subscribeKey, PubNubConfig.secretKey).subscribe(
                PubnubIntentService.getChannelName(questionId), new Callback() {
                    @Override
                    public void successCallback(String channel, Object message) {
                        heard[0] = message.toString();
                    }
                });
        String phone = ChinaLoginTest.newPhone();
        TestApp app = tutorHome(phone);
        // What a log-in of a tutor with a school and a rating stores.
        PrefManager.getAppPreference(ctx).edit().putString(PrefManager.KEY_SCHOOL, "HKU").putString(PrefManager.KEY_RATING, "4.5").commit();
        View row = row(app, "Help with limits");

        // The first tap is cancelled and must leave the tutor on the home screen; only the second
        // tap starts the rescue.
        row.findViewById(R.id.rescue_layout).performClick();
        app.click("Cancel");
        assertTrue(app.current() instanceof TutorMainActivity);

        row.findViewById(R.id.rescue_layout).performClick();
        app.click("Start");
        waitFor(app, QuestionRoomActivity.class);
        Intent room = app.current().getIntent();
        // The default is true, so a missing extra fails the check instead of passing.
        assertEquals(false, room.getBooleanExtra(QuestionRoomActivity.BUNDLE_IS_STUDENT, true));
        assertEquals(questionId, room.getIntExtra(QuestionRoomActivity.BUNDLE_QUESTION_ID, -1));
        assertEquals("user" + phone, room.getStringExtra(QuestionRoomActivity.BUNDLE_TUTOR_NAME));
        JSONObject greeting = new JSONObject(heard[0]);
        assertEquals("Yay, your tutor is here!", greeting.getString("text"));
        assertEquals("HKU", greeting.getString("school"));
        assertEquals("4.5", greeting.getString("rating"));
        Map<String, String> p = new HashMap<>();
        p.put("email", PrefManager.getRealEmail(ctx));
        p.put("auth_token", PrefManager.getAppPreference(ctx).getString(PrefManager.KEY_AUTH_TOKEN, null));
        // Asks the server for the active question with the logged-in tutor's credentials. The
        // answering tutor id must equal this tutor's id, showing the rescue was recorded on the
        // server, not only in the UI.
        JSONObject active = new JSONObject(NetUtil.httpGet(APIUtil.buildUrl("questions/active.json", p))).getJSONObject("data");
        assertEquals(PrefManager.getId(ctx), active.getInt("answer_tutor_id"));
    }

    @Test
    public void aHomeRecreatedByTheSystemStillListsAndRescues() throws Exception {
        ask("Sketch the parabola");
        TestApp app = tutorHome(ChinaLoginTest.newPhone());
        // Recreates the top activity the way a configuration change would. The rebuilt home must
        // still list and rescue.
        app.stack.get(app.stack.size() - 1).recreate();
        app.settle();
        row(app, "Sketch the parabola").findViewById(R.id.rescue_layout).performClick();
        app.click("Start");
        waitFor(app, QuestionRoomActivity.class);
    }

    @Test
    public void rescuedTabShowsItsQuestionsWithTheirPictures() throws Exception {
        TestApp app = tutorHome(ChinaLoginTest.newPhone());
        app.click("Rescued");
        // Goes two parents up from the view showing "Price System" to reach its row. The Rescued
        // tab is expected to list that question for a new tutor.
        View row = (View) app.find("Price System").getParent().getParent();
        row.findViewById(R.id.question_image).performClick();
        waitFor(app, TutorImageViewActivity.class);
        app.find("Price System");
    }

    @Test
    public void tutorProfileShowsTheTutorTabsAndSavesAnEdit() throws Exception {
        TestApp app = tutorHome(ChinaLoginTest.newPhone());
        app.click("Profile");
        waitFor(app, ProfileActivity.class);
        // A long press on the number opens the editor that the following type and Save act on.
        app.find("number_display").performLongClick();
        app.settle();
        app.type("editText", "98765432");
        app.click("Save");
        // The saved edit must reach the profile phone in preferences.
        assertEquals("98765432", PrefManager.getProfilePhone(ctx));
        app.click("Payment");
        // The Payment tab is expected to show a known payment entry.
        app.find("07/07/2015");
    }

    @Test
    public void applicationSendsThePhotosByEmail() throws Exception {
        PrefManager.saveLocation(ctx, 3);
        TestApp app = TestApp.start(new Intent(ctx, TutorRequestFormActivity.class));
        app.click("Next");
        // Next with nothing filled in must be refused with the missing-data toast.
        assertEquals(app.current().getString(R.string.tutor_request_form_missing_required_data_toast), ShadowToast.getTextOfLatestToast());
        app.click("checkBox");
        app.click("Next");
        // The checkbox alone is not enough; the form stays open until the text fields are filled.
        assertTrue(app.texts(), app.current() instanceof TutorRequestFormActivity);
        app.type("phone_edit_text", "91234567");
        app.type("university_edit_text", "HKU");
        app.type("major_edit_text", "Physics");
        app.type("subjects_edit_text", "Maths");
        app.click("Next");
        assertTrue(app.texts(), app.current() instanceof TutorRegistrationPicturesActivity);

        app.click("Register");
        // Register with no photos must be refused with the upload toast.
        assertEquals(app.current().getString(R.string.tutor_upload_cert_toast), ShadowToast.getTextOfLatestToast());
        takePhoto(app, "upload_button");
        takePhoto(app, "upload_button");
        app.find("picture2").performLongClick();
        app.settle();
        // A long press on the second picture offers Retake, which replaces that photo through
        // another camera round trip.
        takePhoto(app, "Retake");
        assertTrue(((ImageView) app.find("picture2")).getDrawable() != null);

        app.find("register_button").performClick();
        // Register starts a chooser whose EXTRA_INTENT is the email itself. getNextStartedActivity
        // also consumes that started intent, so the second check reads a new one.
        Intent email = shadowOf(app.current()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(app.current().getString(R.string.registration_email_cn), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("I study Physics at HKU"));
        // Both photos are attached as streams.
        assertEquals(2, ((ArrayList<?>) email.getSerializableExtra(Intent.EXTRA_STREAM)).size());

        app.find("picture1").performLongClick();
        app.settle();
        // Deleting the first picture leaves one photo, and Register is then refused with the
        // upload toast again.
        app.click("Delete");
        assertNull(((ImageView) app.find("picture1")).getDrawable());
        app.click("Register");
        assertEquals(app.current().getString(R.string.tutor_upload_cert_toast), ShadowToast.getTextOfLatestToast());

        app.find("picture2").performLongClick();
        app.settle();
        takePhoto(app, "Retake");
        assertTrue(((ImageView) app.find("picture2")).getDrawable() != null);
        // Retake fills only the picture it was chosen on, so the first picture is still empty
        // until the next upload fills it.
        assertNull(((ImageView) app.find("picture1")).getDrawable());
        takePhoto(app, "upload_button");
        app.find("register_button").performClick();
        email = shadowOf(app.current()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // After the gap is refilled, the email again carries exactly two photos.
        assertEquals(2, ((ArrayList<?>) email.getSerializableExtra(Intent.EXTRA_STREAM)).size());
    }

    /** Taps the button that starts the camera and answers as a camera app does: the photo in the file asked for. */
    private static void takePhoto(TestApp app, String button) throws Exception {
        app.click(button);
        ShadowActivity screen = shadowOf(app.current());
        // Returns the activity started for a result, which must be an image-capture request.
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo must go to the file named by EXTRA_OUTPUT, as a camera app writes it.
        File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The directory for the output file may not exist yet, and ImageIO cannot write without
        // it.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Result OK with null data: the picture is the file already written, not anything in the
        // result intent.
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        app.settle();
    }

    @Test
    public void backOnTheRequestFormLogsOutToTheLauncher() throws Exception {
        // The tutor is logged in first, so Back on the form has a session to end. The assertions
        // check the session is gone and the launcher is shown.
        tutorHome(ChinaLoginTest.newPhone());
        TestApp app = TestApp.start(new Intent(ctx, TutorRequestFormActivity.class));
        app.click("Back");
        assertTrue(app.texts(), app.current() instanceof ChinaLoginActivity);
        app.find("choose_login_button");
        assertTrue(!PrefManager.isLoggedIn(ctx));
    }
}
