/*
 * Drives a student's question end to end through TestApp against the server on port 4000.
 * pickSubject goes from a new student's home screen to the photo choice. form answers the camera
 * and crop requests the app started, and send types a description and starts the request. answer
 * hands a result to the request the current screen started earliest among those not yet answered,
 * so calls must follow the order the screens start them. storedQuestionId reads the newest
 * question from the content provider so the tests can compare it with the server and the screen.
 */
package co.drasalix.snapask.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.utils.CoreProviderUtil;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.NetUtil;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking a question: subject, photo, crop, description, submit, wait, room; against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AskQuestionTest {

    @Before
    public void setUp() {
        // Runs before every test, so home() and the tutor registration below always have a server
        // to talk to.
        TestApp.startServer();
    }

    /** A small JPEG as a camera or crop app writes it. */
    static File jpeg(File file) throws Exception {
        // The camera or crop output path may point into a directory that does not exist yet, and
        // writing the image there would fail without it.
        file.getParentFile().mkdirs();
        // An all-black 64x48 RGB image written as JPEG gives the app a real, decodable file at the
        // given path.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    static File jpeg() throws Exception {
        // createTempFile always makes a new file with a unique name, so repeated calls never
        // overwrite each other.
        return jpeg(File.createTempFile("question", ".jpg"));
    }

    /** From home to the photo choice of the tapped subject. */
    public static TestApp pickSubject() throws Exception {
        // Each call registers a new phone account, so tests never share a student or its credits.
        TestApp app = StudentHomeTest.home();
        app.click("fab");
        // find returns the label, and the loop climbs parents until it reaches the RecyclerView's
        // direct child, whose bounds are in the RecyclerView's coordinates.
        View cell = app.find("Mathematics");
        while (!(cell.getParent() instanceof android.support.v7.widget.RecyclerView)) cell = (View) cell.getParent();
        // Centre of the cell relative to the RecyclerView, e.g. a cell with left 200 and width 200
        // gives x = 300.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ((View) cell.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ((View) cell.getParent()).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        // settle lets the main looper handle the tap so the photo choice dialog can appear before
        // find looks for its camera item.
        app.settle();
        app.find("Take a photo");
        return app;
    }

    /** Answers the outside app (camera, gallery, crop) the current screen started, as it would. */
    static Intent answer(TestApp app, Intent result) {
        // RESULT_OK is what a camera, gallery or crop app returns on success.
        return answer(app, result, Activity.RESULT_OK);
    }

    static Intent answer(TestApp app, Intent result, int resultCode) {
        ShadowActivity screen = shadowOf(app.current());
        // getNext removes the request it returns, so the next call answers the following one.
        // receiveResult delivers the result with the request code the screen used.
        ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
        screen.receiveResult(started.intent, resultCode, result);
        app.settle();
        // The answered request is returned so callers can check its action and extras.
        return started.intent;
    }

    /** Camera photo, cropped, in the question form. */
    static TestApp form() throws Exception {
        TestApp app = pickSubject();
        // Item 0 of the choice dialog is the camera; the gallery test picks item 1.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        app.settle();
        // peek, unlike getNext, leaves the camera request in place for answer to consume.
        Intent camera = shadowOf(app.current()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo at the camera's EXTRA_OUTPUT path before answering, as a camera app
        // would; the result intent is null because the picture only goes to that file.
        File photo = jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Answering the camera makes the screen start the crop, which the next call answers with
        // an empty intent.
        answer(app, null);
        Intent crop = answer(app, new Intent());
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is told to write over the camera's own file, so the cropped picture ends up at
        // the same path.
        assertEquals(Uri.fromFile(photo), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(app.texts(), app.current() instanceof GalleryImageViewActivity);
        return app;
    }

    @Test
    public void cameraPhotoIsCroppedIntoTheQuestionForm() throws Exception {
        form().find("description_edit_text");
    }

    @Test
    public void subjectAndPhotoOutliveTheScreenRebuiltWhileTheCameraIsInFront() throws Exception {
        TestApp app = pickSubject();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        app.settle();
        // Rebuilds the screen on top while its camera request is still open. The two answers that
        // follow reach GalleryImageViewActivity only if the rebuilt screen kept the subject and
        // photo path.
        app.stack.get(app.stack.size() - 1).recreate();
        // Two successful results, one for the camera and one for the crop, as form gives them.
        app.answer(Activity.RESULT_OK, null);
        app.answer(Activity.RESULT_OK, null);
        assertTrue(app.texts(), app.current() instanceof GalleryImageViewActivity);
    }

    @Test
    public void galleryPictureIsCroppedIntoTheQuestionForm() throws Exception {
        TestApp app = pickSubject();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        app.settle();
        // A gallery hands back a content URI, and the test checks that the crop request receives
        // it unchanged as its data.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Intent crop = shadowOf(app.current()).peekNextStartedActivityForResult().intent;
        answer(app, new Intent().setData(picked));
        crop = shadowOf(app.current()).peekNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // Writes the cropped picture at the crop's output path before answering, as a crop app
        // would.
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        answer(app, new Intent());
        assertTrue(app.texts(), app.current() instanceof GalleryImageViewActivity);
    }

    /** Describes the question, proceeds and starts the request. */
    static void send(TestApp app) {
        app.type("description_edit_text", "What is 2 + 2?");
        app.click("proceed_button");
        app.click("Start");
    }

    static int storedQuestionId() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(CoreContentProvider.CONTENT_URI_FOR_QUESTIONS, null, null, null, "questionId desc");
        c.moveToFirst();
        int id = c.getInt(c.getColumnIndex("questionId"));
        c.close();
        return id;
    }

    @Test
    public void sentQuestionWaitsForATutorAndTheRoomOpensWhenOneArrives() throws Exception {
        TestApp app = form();
        send(app);
        // The waiting text confirms the request was started and the student is waiting.
        app.find("Looking for a tutor…");
        int questionId = storedQuestionId();
        // A tutor rescues it as TutorMainActivity does: the greeting is posted, then published in the room.
        JSONObject tutor = new JSONObject(NetUtil.httpGet(new URL("http://localhost:4000/api/v1/register_phone?country_code=86"
                + "&username=Tom&register_as_tutor=true&password=secret1&phone=" + ChinaLoginTest.newPhone()))).getJSONObject("data");
        String reply = new QuestionRoomActivity.Postman(tutor.getString("email"), tutor.getString("authentication_token"),
                tutor.getInt("id"), questionId).sendTextMessage("Yay, your tutor is here!");
        Message greeting = GsonUtil.getInstance().fromJson(new JSONObject(reply).getString("data"), Message.class);
        // Publishing the greeting for this question id must by itself move the student from
        // waiting into the room, with GalleryImageViewActivity finished and gone from the stack.
        QuestionRoomActivity.sendMessageToPubnubChannel(app.current(), greeting, questionId, null, null);
        app.settle();
        assertTrue(app.texts(), app.current() instanceof QuestionRoomActivity);
        assertFalse(app.stack.stream().anyMatch(c -> c.get() instanceof GalleryImageViewActivity));
    }

    @Test
    public void questionChangedBeforeATutorIsAssignedKeepsTheStudentWaiting() throws Exception {
        TestApp app = form();
        send(app);
        ContentResolver resolver = app.current().getContentResolver();
        // Saves the stored question again with status Open, as a status change without a tutor;
        // the student must stay on the form with the waiting dialog.
        CoreProviderUtil.Questions.saveQuestion(resolver, CoreProviderUtil.Questions.load(resolver, storedQuestionId()), "Open");
        app.settle();
        assertTrue(app.texts(), app.current() instanceof GalleryImageViewActivity);
        app.find("Looking for a tutor…");
    }

    @Test
    public void cancelClosesTheWaitingDialogAndWithdrawsTheQuestion() throws Exception {
        TestApp app = form();
        send(app);
        app.click("Cancel");
        assertTrue(app.current() instanceof GalleryImageViewActivity);
        assertFalse(app.texts(), app.texts().contains("Looking for a tutor"));
        // The withdrawal reaches the server in the background, so the loop polls up to 50 times at
        // 100 ms, about 5 s, until no question is "Open".
        URL open = new URL("http://localhost:4000/api/v1/questions.json?auth_token="
                + PrefManager.getAppPreference(app.current()).getString("authToken", null));
        for (int i = 0; i < 50 && NetUtil.httpGet(open).contains("\"Open\""); i++) Thread.sleep(100);
        assertFalse(NetUtil.httpGet(open).contains("\"Open\""));
        // settle after the poll lets the main thread store the outcome, so the local status then
        // reads Cancel.
        app.settle();
        assertEquals("Cancel", CoreProviderUtil.Questions.load(app.current().getContentResolver(), storedQuestionId()).getStatus());
    }

    @Test
    public void submitResultReachesTheFormPausedWhileItWasSent() throws Exception {
        TestApp app = form();
        app.type("description_edit_text", "What is 2 + 2?");
        app.click("proceed_button");
        // performClick plus one looper idle, unlike click, starts the submit service but does not
        // run it yet.
        app.find("Start").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing before the services run means the submit result arrives while the form is not in
        // front. After resume and settle the stored description must still match.
        app.stack.get(app.stack.size() - 1).pause();
        TestApp.runServices();
        app.stack.get(app.stack.size() - 1).resume();
        app.settle();
        assertEquals("What is 2 + 2?",
                CoreProviderUtil.Questions.load(app.current().getContentResolver(), storedQuestionId()).getDescription());
    }

    /** The camera screen of a logged-in student, opened with the student's details; the camera waits. */
    static TestApp cameraScreen() throws Exception {
        // Called for what it leaves behind, a logged-in student whose token and id are in the
        // preferences; the returned app is not used.
        StudentHomeTest.home();
        Context ctx = RuntimeEnvironment.getApplication();
        return TestApp.start(new Intent(ctx, CameraActivity.class)
                .putExtra("token", PrefManager.getAppPreference(ctx).getString("authToken", null))
                .putExtra("subId", 1).putExtra("id", PrefManager.getId(ctx)).putExtra("username", "Ann").putExtra("tokenTotal", 3));
    }

    @Test
    public void cameraScreenSendsTheQuestionAndCancelWithdrawsIt() throws Exception {
        TestApp app = cameraScreen();
        // The camera screen opens the camera itself; these answer the camera and then the crop.
        app.answer(Activity.RESULT_OK, null);
        app.answer(Activity.RESULT_OK, null);
        app.type("description_edit_text", "What is 3 + 3?");
        app.click("proceed_button");
        app.click("Start");
        app.find("Looking for a tutor…");
        URL open = new URL("http://localhost:4000/api/v1/questions.json?auth_token="
                + PrefManager.getAppPreference(app.current()).getString("authToken", null));
        // Polls until the server lists the description, then settle lets the screen handle the
        // reply before Cancel is pressed.
        for (int i = 0; i < 50 && !NetUtil.httpGet(open).contains("What is 3 + 3?"); i++) Thread.sleep(100);
        app.settle();
        assertTrue(NetUtil.httpGet(open), NetUtil.httpGet(open).contains("What is 3 + 3?"));
        app.click("Cancel");
        for (int i = 0; i < 50 && NetUtil.httpGet(open).contains("\"Open\""); i++) Thread.sleep(100);
        assertFalse(NetUtil.httpGet(open).contains("\"Open\""));
    }

    @Test
    public void cameraScreenShowsThePictureTheGalleryHandsBack() throws Exception {
        TestApp app = cameraScreen();
        // Answered with result code 111 instead of RESULT_OK and the picture's path under
        // gallery_key; question_image_view must then hold a drawable.
        answer(app, new Intent().putExtra("gallery_key", jpeg().getPath()), 111);
        assertNotNull(((ImageView) app.find("question_image_view")).getDrawable());
    }

    @Test
    public void serverRefusalClosesTheWaitingDialog() throws Exception {
        TestApp app = form();
        // Three direct submissions use up the three credits a new student has, so the server
        // refuses the one send makes and the waiting dialog must close.
        for (int i = 0; i < 3; i++) StudentHomeTest.submit("spends a credit");
        send(app);
        assertTrue(app.current() instanceof GalleryImageViewActivity);
        assertFalse(app.texts(), app.texts().contains("Looking for a tutor"));
    }
}
