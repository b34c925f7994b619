/*
 * Drives the question room screen end to end against a server that setUp starts for each test.
 * setUp registers a student and a tutor, has the student ask a question, and then signs the
 * student in by writing preferences. Helpers play the tutor's side: they post through Postman,
 * publish on the room's PubNub channel, and call finish.json. Each test opens the room either
 * through the service-fetched list and preMessage or directly by intent. Tests then poll with
 * waitFor and inspect the room's RecyclerView rows, view types and visible texts.
 */
package co.drasalix.snapask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.drasalix.snapask.activity.QuestionRoomActivity;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.http.PubNubConfig;
import co.drasalix.snapask.http.preMessage;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.model.conversation.PubnubMessage;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.service.PubnubIntentService;
import co.drasalix.snapask.service.QuestionIntentService;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.NetUtil;

import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The question room against the stand-in server. The other party's device is played by the
 * test: it posts through the app's Postman and publishes through the app's PubNub helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionRoomTest {
    /**
     * Seeded from the wall clock modulo 1,000,000, and pre-incremented by each register call. The
     * student and tutor in setUp therefore get consecutive phone numbers and distinct usernames,
     * e.g. seed 4999 gives 5000 and 5001.
     */
    private static int sPhone = (int) (System.currentTimeMillis() % 1000000);
    /**
     * The Robolectric application, used for preferences, services, cache files and the content
     * resolver.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The "data" objects returned by register_phone; the tests read id, email,
     * authentication_token and username from them.
     */
    private JSONObject student, tutor;
    /**
     * Set in setUp; historyErrorEndsTheLoading replaces it with a question that the student is not
     * part of.
     */
    private int questionId;

    @Before
    public void setUp() throws Exception {
        // The server must be running before anything else. The question is asked with the
        // student's own token, so it does not depend on the later signIn, which only touches
        // preferences.
        TestApp.startServer();
        student = register("stu", false);
        tutor = register("tut", true);
        questionId = askQuestion(student, "What is 2+2?");
        signIn(student);
    }

    /**
     * Sends register_phone as a GET whose query parameters come from APIUtil.buildUrl, and returns
     * the response's "data" object. For example, name "stu" with sPhone at 4999 registers phone
     * 5000 as username "stu5000".
     */
    private static JSONObject register(String name, boolean asTutor) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("country_code", "852");
        p.put("phone", String.valueOf(++sPhone));
        p.put("username", name + sPhone);
        p.put("password", "secret");
        p.put("register_as_tutor", String.valueOf(asTutor));
        return new JSONObject(NetUtil.httpGet(APIUtil.buildUrl("register_phone", p))).getJSONObject("data");
    }

    /** What a phone log-in leaves in the preferences. */
    private void signIn(JSONObject user) throws Exception {
        // Clearing first means no key from an earlier user survives. commit writes synchronously,
        // so the room sees the new identity as soon as it starts.
        PrefManager.logout(ctx);
        PrefManager.getAppPreference(ctx).edit().putInt(PrefManager.KEY_ID, user.getInt("id"))
                .putString(PrefManager.KEY_EMAIL, user.getString("email"))
                .putString(PrefManager.KEY_AUTH_TOKEN, user.getString("authentication_token"))
                .putString(PrefManager.KEY_USERNAME, user.getString("username")).commit();
        PrefManager.saveLogInMethod(ctx, PrefManager.LOG_IN_PHONE);
    }

    /** The student's device asks a question (questions/add_new.json, as the ask screen posts it). */
    private int askQuestion(JSONObject user, String description) throws Exception {
        // subject_id is fixed at 1. The Content-Type header is taken from the entity so that it
        // carries the multipart boundary. Writing to the output stream makes HttpURLConnection
        // send a POST.
        File picture = picture("question.jpg");
        HttpEntity e = MultipartEntityBuilder.create()
                .addTextBody("email", user.getString("email")).addTextBody("auth_token", user.getString("authentication_token"))
                .addTextBody("subject_id", "1").addTextBody("description", description)
                .addBinaryBody("picture", picture, ContentType.create("image/jpeg"), picture.getName()).build();
        HttpURLConnection c = (HttpURLConnection) new URL(APIUtil.getBaseUrl() + "/api/v1/questions/add_new.json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", e.getContentType().getValue());
        e.writeTo(c.getOutputStream());
        // The \A delimiter makes next() return the whole response body as one token.
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getJSONObject("data").getInt("id");
    }

    /**
     * Writes a 40×30 JPEG at quality 90 into the cache directory, replacing any earlier file of
     * the same name. Distinct names keep the question, gallery and cropped pictures apart.
     */
    private File picture(String name) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** The tutor's device: posts a text and publishes it to the room, as the tutor's room does. */
    private Message tutorSays(String text, String school, String rating) throws Exception {
        // The Postman uses the tutor's credentials, so the server stores the text as the tutor's.
        String body = new QuestionRoomActivity.Postman(tutor.getString("email"), tutor.getString("authentication_token"),
                tutor.getInt("id"), questionId).sendTextMessage(text);
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Message inside
        // the BaseResponse.
        BaseResponse<Message> r = GsonUtil.getInstance().fromJson(body, new TypeToken<BaseResponse<Message>>() {}.getType());
        // A non-null school and rating make this publish act as the tutor's arrival; plain history
        // messages pass nulls.
        QuestionRoomActivity.sendMessageToPubnubChannel(ctx, r.getData(), questionId, school, rating);
        return r.getData();
    }

    /** The tutor's device: finish.json, then the Finish event on the room's channel. */
    private void tutorFinishes() throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("auth_token", tutor.getString("authentication_token"));
        p.put("question_id", String.valueOf(questionId));
        // The server is told first; the channel event follows, so the room learns of the finish
        // only after the server has recorded it.
        NetUtil.httpGet(APIUtil.buildUrl("questions/finish.json", p));
        PubnubMessage finish = PubnubMessage.factoryFinish(tutor.getString("id"), tutor.getString("email"), "");
        // The Callback is empty, so the outcome of the publish is not checked.
        new Pubnub(PubNubConfig.publishKey, PubNubConfig.subscribeKey, PubNubConfig.secretKey).publish(
                PubnubIntentService.getChannelName(questionId), new JSONObject(GsonUtil.getInstance().toJson(finish)), new Callback() {});
    }

    /** The student's list as QuestionIntentService fetches it, then the room opened as a list row opens it. */
    private TestApp openStudentRoom(boolean isArchive, int tutorId, String tutorName) throws Exception {
        // runServices drives the started service, so the active list is fetched before preMessage
        // opens the room. A tutorId of -1 with a null name stands for a question that has no tutor
        // yet.
        ctx.startService(new Intent(ctx, QuestionIntentService.class).setAction(QuestionIntentService.ACTION_GET_ACTIVE));
        TestApp.runServices();
        new preMessage(student.getString("authentication_token"), student.getString("email"), questionId, student.getInt("id"),
                student.getString("username"), tutorId, tutorName, isArchive, "What is 2+2?", null, true, ctx).execute();
        TestApp app = new TestApp();
        // At least two rows means the rows shown ahead of any message are in place. The history
        // test counts exactly two of them before the first message.
        waitFor(app, () -> !app.stack.isEmpty() && rows(app) >= 2);
        return app;
    }

    /**
     * The condition is checked before each settle, so one that already holds costs no settling.
     * After 40 settles the final assertTrue fails the test.
     */
    private static void waitFor(TestApp app, BooleanSupplier condition) {
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            app.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The cast and lookup assume the current screen is the room. On any other activity this fails
     * instead of returning null rows.
     */
    private static RecyclerView list(TestApp app) {
        return (RecyclerView) app.current().findViewById(R.id.recycler_view);
    }

    /**
     * Counts every adapter item, including the two leading rows.
     */
    private static int rows(TestApp app) {
        return list(app).getAdapter().getItemCount();
    }

    /**
     * Only the AssertionError from find is turned into false; any other exception still
     * propagates.
     */
    private static boolean shows(TestApp app, String text) {
        try {
            app.find(text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * Down time and event time are both now, x is fixed at 10 and the meta state is 0. A negative
     * y such as -80 places the point above the view's top edge.
     */
    private static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /** The recording's length is measured on the wall clock. */
    private static void hold() throws InterruptedException {
        // First 1.2 s of real time pass, then the main looper is advanced by the same 1.2 s so
        // that posted timers run. The sent recording should then read between 00:01 and 00:09.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    private static void showLast(TestApp app) {
        // Scrolling and settling bind the last row's view holder; findViewHolderForAdapterPosition
        // gives null for rows that are not laid out.
        list(app).scrollToPosition(rows(app) - 1);
        app.settle();
    }

    @Test
    public void historyIsLoadedPageByPageAndShownAsMineOrTheirs() throws Exception {
        // 21 tutor texts plus the student's "thanks" make 22 messages, so the room must reach 2 +
        // 22 = 24 rows. That count is only met once every page of the history has arrived.
        for (int i = 1; i <= 21; i++) {
            tutorSays("step " + i, null, null);
        }
        new QuestionRoomActivity.Postman(student.getString("email"), student.getString("authentication_token"),
                student.getInt("id"), questionId).sendTextMessage("thanks");
        TestApp app = openStudentRoom(false, tutor.getInt("id"), tutor.getString("username"));
        waitFor(app, () -> rows(app) == 2 + 22);
        RecyclerView.Adapter<?> adapter = list(app).getAdapter();
        // View type 1 marks the signed-in user's rows and type 2 the other party's. Index 2 is the
        // first message because rows 0 and 1 come first.
        assertEquals(1, adapter.getItemViewType(0)); // the question's own photo, asked by me
        assertEquals(2, adapter.getItemViewType(2)); // the tutor's "step 1"
        assertEquals(1, adapter.getItemViewType(23)); // my "thanks"
        assertTrue(app.texts().contains(tutor.getString("username")));
        assertTrue(shows(app, "What is 2+2?"));
    }

    @Test
    public void historyErrorEndsTheLoading() throws Exception {
        // A third user asks this question, so the student's history request fails. The room is
        // opened directly with the four identity extras and no list step.
        questionId = askQuestion(register("other", false), "Not mine"); // the student is not in it
        Intent i = new Intent(ctx, QuestionRoomActivity.class)
                .putExtra(QuestionRoomActivity.BUNDLE_QUESTION_ID, questionId)
                .putExtra(QuestionRoomActivity.BUNDLE_EMAIL, student.getString("email"))
                .putExtra(QuestionRoomActivity.BUNDLE_TOKEN, student.getString("authentication_token"))
                .putExtra(QuestionRoomActivity.BUNDLE_ID, student.getInt("id"));
        TestApp app = TestApp.start(i);
        // AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor. Zero active workers means the
        // failed load has run its course, after which the room must show no rows at all.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(app, () -> pool.getActiveCount() == 0);
        assertEquals(0, rows(app));
    }

    @Test
    public void studentSendsTextShownInBothRooms() throws Exception {
        // The arrival message gives the room a tutor before the student writes.
        tutorSays("Yay, your tutor is here!", "HKU", "4.5");
        TestApp app = openStudentRoom(false, tutor.getInt("id"), tutor.getString("username"));
        // A one-element array lets the anonymous callback store the message it hears, since local
        // variables it captures must be effectively final.
        String[] heard = new String[1];
        new Pubnub(PubNubConfig.publishKey, PubNubConfig.subscribeKey, PubNubConfig.secretKey).subscribe(
                PubnubIntentService.getChannelName(questionId), new Callback() {
                    @Override
                    public void successCallback(String channel, Object message) {
                        heard[0] = message.toString();
                    }
                });
        int before = rows(app);
        app.type("conversation_textarea", "hello tutor");
        // With text in the box, a short press on the same fab that records voice sends the text
        // instead.
        touch(app.find("fab"), MotionEvent.ACTION_DOWN, 10);
        touch(app.find("fab"), MotionEvent.ACTION_UP, 10);
        waitFor(app, () -> rows(app) == before + 1);
        showLast(app);
        assertTrue(shows(app, "hello tutor"));
        // The new row sits at index before, the old count, and is of type 1 because the student
        // sent it.
        assertEquals(1, list(app).getAdapter().getItemViewType(before));
        assertTrue(heard[0].contains("hello tutor"));
        // A sent text empties the input box.
        assertEquals("", ((EditText) app.find("conversation_textarea")).getText().toString());
    }

    @Test
    public void studentSendsPhotoFromGalleryCropped() throws Exception {
        // -1 and null open the room with no tutor, as the photo path does not need one.
        TestApp app = openStudentRoom(false, -1, null);
        int before = rows(app);
        app.click("conversation_upload");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the picker dialog is the gallery entry.
        picker.getListView().performItemClick(null, 1, 1); // "Choose from gallery"
        app.settle();
        ShadowActivity room = shadowOf(app.current());
        Intent pick = room.getNextStartedActivityForResult().intent;
        // The test answers as a gallery would, returning a file URI for a fresh JPEG.
        room.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("gallery.jpg"))));
        app.settle();
        Intent crop = room.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // A crop app writes its result to the EXTRA_OUTPUT path. Renaming a new JPEG there plays
        // that part, and renameTo must succeed for the result to exist.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(picture("cropped.jpg").renameTo(new File(output.getPath())));
        // The crop result carries no data Intent, so the room has to read the output file itself.
        room.receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(app, () -> rows(app) == before + 1);
        showLast(app);
        View image = list(app).findViewHolderForAdapterPosition(before).itemView.findViewById(R.id.conversation_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The image view's tag holds the full-size URL under the server's /uploads/messages/.
        // Fetching it must return a non-empty body.
        String full = (String) image.getTag();
        assertTrue(full, full.startsWith(APIUtil.getBaseUrl() + "/uploads/messages/"));
        assertTrue(NetUtil.httpGet(new URL(full)).length() > 0);
        // Tapping the picture opens PhotoHandlerActivity.
        image.performClick();
        app.settle();
        assertEquals("PhotoHandlerActivity", app.current().getClass().getSimpleName());
    }

    @Test
    @Config(shadows = {Start.Microphone.class, Start.Speaker.class})
    public void studentSendsVoiceAndSlideUpCancels() throws Exception {
        TestApp app = openStudentRoom(false, -1, null);
        int before = rows(app);
        View fab = app.find("fab");
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer in the order created, so players.get(0) serves the first tap
        // and get(1) the third.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        touch(fab, MotionEvent.ACTION_DOWN, 10);
        hold();
        // While the fab is held, the cancel hint is among the screen's texts.
        assertTrue(app.texts().contains(ctx.getString(R.string.conversation_cancel_recording_label)));
        // Releasing at y=10, still on the button, sends the recording as one new row.
        touch(fab, MotionEvent.ACTION_UP, 10);
        waitFor(app, () -> rows(app) == before + 1);
        showLast(app);
        TextView length = list(app).findViewHolderForAdapterPosition(before).itemView.findViewById(R.id.conversation_audio);
        assertTrue(length.getText().toString(), length.getText().toString().matches("00:0[1-9]"));

        // a tap plays the sent recording, a tap while it plays stops it, and a playing one ends after its length
        length.performClick();
        // Idling runs the posted preparation so the player actually starts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer speaker = shadowOf(players.get(0));
        assertTrue(speaker.isReallyPlaying());
        length.performClick();
        // The second tap while playing releases the player, leaving its shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, speaker.getState());
        length.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        speaker = shadowOf(players.get(1));
        // The length comes from the WAV the microphone wrote, which is about 1.2 s, so at least
        // 1000 ms.
        assertTrue(speaker.getMediaInfo().duration >= 1000);
        // Advancing the looper by exactly the duration lets the completion fire and the player
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(speaker.getMediaInfo().duration));
        assertEquals(ShadowMediaPlayer.State.END, speaker.getState());

        touch(fab, MotionEvent.ACTION_DOWN, 10);
        hold();
        // Releasing 80 px above the button discards the recording, so the row count stays at
        // before + 1.
        touch(fab, MotionEvent.ACTION_UP, -80); // released above the button
        app.settle();
        app.settle();
        assertEquals(before + 1, rows(app));

        touch(fab, MotionEvent.ACTION_DOWN, 10);
        hold();
        // An ACTION_CANCEL also discards the recording and must clear the cancel hint.
        touch(fab, MotionEvent.ACTION_CANCEL, 10); // the system takes the press away
        app.settle();
        app.settle();
        assertEquals(before + 1, rows(app));
        assertFalse(app.texts().contains(ctx.getString(R.string.conversation_cancel_recording_label)));
    }

    @Test
    public void emojiPanelOpensTypesDeletesAndCloses() throws Exception {
        TestApp app = openStudentRoom(false, -1, null);
        app.click("tex_emoji_icon");
        View panel = app.find("lin");
        GridView grid = null;
        // The loop keeps the last visible GridView with items, which is the emoji page on screen.
        for (View v : app.visible()) {
            if (v instanceof GridView && ((GridView) v).getAdapter().getCount() > 0) grid = (GridView) v;
        }
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        EditText box = (EditText) app.find("conversation_textarea");
        // The box must hold exactly the emoji of item 0.
        assertEquals(((Emojicon) grid.getAdapter().getItem(0)).getEmoji(), box.getText().toString());
        touch(app.find("emojis_backspace"), MotionEvent.ACTION_DOWN, 10);
        touch(app.find("emojis_backspace"), MotionEvent.ACTION_UP, 10);
        // A length of 0 shows that one backspace removed the whole emoji, even when it spans
        // several chars.
        assertEquals(0, box.getText().length());
        box.performClick();
        // Tapping the text box hides the emoji panel.
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tutorArrivesOnceThenStudentAsksToFinishAndRates() throws Exception {
        TestApp app = openStudentRoom(false, -1, null);
        // The tutor speaks after the room is open, so the arrival card with school, name and
        // rating appears live.
        tutorSays("Yay, your tutor is here!", "HKU", "4.5");
        waitFor(app, () -> shows(app, "HKU"));
        assertTrue(shows(app, tutor.getString("username")));
        assertTrue(shows(app, "4.5"));
        // startbtn dismisses the arrival card.
        app.click("startbtn");
        app.settle();
        assertFalse(shows(app, "HKU"));

        // Back on an open question asks whether to request a finish; OK posts that request into
        // the room.
        app.back();
        assertTrue(shows(app, ctx.getString(R.string.finish_question_action)));
        app.click("OK");
        waitFor(app, () -> shows(app, "Request to finish this question."));

        tutorFinishes();
        // The finish event opens the rating dialog.
        waitFor(app, () -> shows(app, "submit"));
        ((RatingBar) app.find("rating")).setRating(4);
        app.click("submit");
        waitFor(app, () -> app.current().isFinishing());
        Map<String, String> p = new HashMap<>();
        p.put("auth_token", tutor.getString("authentication_token"));
        p.put("tutor_id", tutor.getString("id"));
        // The tutor was registered for this test, so this rating is its only one and must read
        // exactly 4.0.
        assertEquals(4.0, new JSONObject(NetUtil.httpGet(APIUtil.buildUrl("tutor_profile", p))).getJSONObject("data").getDouble("rating"), 0);
    }

    @Test
    public void rateRefusedDismissesDialogAndRoomStays() throws Exception {
        tutorSays("Yay, your tutor is here!", "HKU", "4.5");
        // The room is told of tutor 999, not the one who answered, and the test expects the rating
        // submission to be refused.
        TestApp app = openStudentRoom(false, 999, "someone else"); // not the tutor who answered
        tutorFinishes();
        waitFor(app, () -> shows(app, "submit"));
        ((RatingBar) app.find("rating")).setRating(5);
        app.click("submit");
        // The dialog goes away even though the rating fails, and the room stays open.
        waitFor(app, () -> !shows(app, "submit"));
        assertFalse(app.current().isFinishing());
    }

    @Test
    public void destroyedPushServiceSavesNoMoreRoomMessages() throws Exception {
        // Built with Robolectric and driven by hand, so create, onStartCommand and onDestroy run
        // in that order.
        PubnubIntentService service = Robolectric.buildService(PubnubIntentService.class).create().get();
        String channel = PubnubIntentService.getChannelName(questionId);
        service.onStartCommand(new Intent(PubnubIntentService.ACTION_SUBSCRIBE).putExtra(PubnubIntentService.BUNDLE_CHANNEL_NAME, channel), 0, 1);
        // Real time is needed here: the subscription has to be set up before onDestroy, and a
        // publish needs time to arrive.
        Thread.sleep(2000);
        service.onDestroy();
        PubnubMessage text = PubnubMessage.factoryText(tutor.getString("id"), tutor.getString("username"), "", "hello");
        new Pubnub(PubNubConfig.publishKey, PubNubConfig.subscribeKey, PubNubConfig.secretKey).publish(channel,
                new JSONObject(GsonUtil.getInstance().toJson(text)), new Callback() {});
        Thread.sleep(2000);
        Cursor c = ctx.getContentResolver().query(CoreContentProvider.createUriForQuestionMessages(questionId), null, null, null, null);
        // No message was stored for the question, because the service was destroyed before the
        // publish.
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void tutorFinishesAndRoomCloses() throws Exception {
        // The arrival message attaches the tutor to the question. The tutor is then signed in and
        // the open-question list is fetched for it.
        tutorSays("Yay, your tutor is here!", "HKU", "4.5");
        signIn(tutor);
        ctx.startService(new Intent(ctx, QuestionIntentService.class).setAction(QuestionIntentService.ACTION_GET_OPEN_QUESTION));
        TestApp.runServices();
        Intent i = new Intent(ctx, QuestionRoomActivity.class)
                .putExtra(QuestionRoomActivity.BUNDLE_QUESTION_ID, questionId)
                .putExtra(QuestionRoomActivity.BUNDLE_EMAIL, tutor.getString("email"))
                .putExtra(QuestionRoomActivity.BUNDLE_TOKEN, tutor.getString("authentication_token"))
                .putExtra(QuestionRoomActivity.BUNDLE_ID, tutor.getInt("id"))
                .putExtra(QuestionRoomActivity.BUNDLE_IS_STUDENT, false)
                .putExtra(QuestionRoomActivity.BUNDLE_IS_ARCHIVE, false);
        TestApp app = TestApp.start(i);
        String studentName = student.getString("username");
        waitFor(app, () -> app.texts().contains(studentName));
        assertTrue(((Toolbar) app.current().findViewById(R.id.toolbar)).getMenu().findItem(R.id.done) != null);
        // Back on the tutor's side asks to finish; OK finishes both the question and the room.
        app.back();
        assertTrue(shows(app, ctx.getString(R.string.finish_action)));
        app.click("OK");
        waitFor(app, () -> app.current().isFinishing());
        Map<String, String> p = new HashMap<>();
        p.put("auth_token", student.getString("authentication_token"));
        String archive = NetUtil.httpGet(APIUtil.buildUrl("questions/archive.json", p));
        // The trailing comma keeps question 12 from matching an "id":123 entry.
        assertTrue(archive, archive.contains("\"id\":" + questionId + ","));
        p.put("question_id", String.valueOf(questionId));
        // The finish leaves a closing message in the question's history.
        assertTrue(NetUtil.httpGet(APIUtil.buildUrl("messages.json", p)).contains("This question is marked as finished"));
    }

    @Test
    public void archivedQuestionOpensReadOnly() throws Exception {
        TestApp app = openStudentRoom(true, tutor.getInt("id"), tutor.getString("username"));
        // An archived room hides the chat box and shows no menu items; back simply closes it.
        assertEquals(View.GONE, app.current().findViewById(R.id.chatbox_frame).getVisibility());
        assertEquals(0, ((Toolbar) app.current().findViewById(R.id.toolbar)).getMenu().size());
        app.back();
        assertTrue(app.current().isFinishing());
    }
}
