/*
 * Checks the student's home screen against the server on port 4000 and provides home and submit
 * for the other tests. home registers and logs in a new phone user. submit sends the same service
 * intent as the ask form, with a fresh JPEG and subject id "1", then runs the queued services so
 * the question exists before the caller continues. The credit tests depend on a new student
 * starting with 3 asks.
 */
package co.drasalix.snapask.activity;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import co.drasalix.snapask.R;
import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.service.ActivateIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The student's home: question list, credits, ask and profile, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeTest {

    @Before
    public void setUp() {
        TestApp.startServer();
    }

    /** A new student logged in through the launcher, on the home screen. */
    static TestApp home() throws Exception {
        String phone = ChinaLoginTest.newPhone();
        ChinaLoginTest.registerOnServer(phone, "secret1");
        TestApp app = ChinaLoginTest.logIn(phone, "secret1");
        assertTrue(app.texts(), app.current() instanceof MainActivity);
        return app;
    }

    /** Submits a Mathematics question through the app's service, as the ask form does. */
    static void submit(String description) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Email, token and port come from the preferences the log-in stored, so submit only works
        // after home() has run.
        ctx.startService(ActivateIntentService.generateIntentForSubmitQuestion(ctx,
                ActivateIntentService.ticket(ctx.getContentResolver(), "submit-question"), PrefManager.getRealEmail(ctx),
                PrefManager.getAppPreference(ctx).getString("authToken", null), PrefManager.getServPort(ctx), "1",
                AskQuestionTest.jpeg().getPath(), description));
        // Runs the queued submit so the question exists before the caller goes on.
        TestApp.runServices();
    }

    @Test
    public void questionListShowsTheQuestionItsPictureAndItsRoom() throws Exception {
        home();
        submit("Solve x + 1 = 2");
        // A new launch rebuilds the home list, so it includes the question submitted outside the
        // UI.
        TestApp app = TestApp.launch();
        app.find("Mathematics");
        app.find("Solve x + 1 = 2");
        TextView tag = (TextView) app.find("tag");
        assertEquals("Open", tag.getText().toString());
        // An Open tag's background must be the primaryColor resource, compared as ARGB ints.
        assertEquals(app.current().getResources().getColor(R.color.primaryColor), ((ColorDrawable) tag.getBackground()).getColor());
        app.click("question_image");
        assertTrue(app.current() instanceof PhotoHandlerActivity);
        // Back returns to the list before View opens the question's room.
        app.back();
        app.click("View");
        assertTrue(app.texts(), app.current() instanceof QuestionRoomActivity);
    }

    @Test
    public void redeemingACodeAddsItsCredits() throws Exception {
        TestApp app = home();
        assertEquals("3", ((TextView) app.find("available_asks_number_archive")).getText().toString());
        app.click("Top up");
        app.click("Redeem a code");
        app.type("code_edit_text", "welcome5");
        // "welcome5" adds five credits, so 3 becomes 8 both on screen and in token_total.
        app.click("Redeem");
        assertEquals("8", ((TextView) app.find("available_asks_number_archive")).getText().toString());
        assertEquals(8, PrefManager.getAppPreference(app.current()).getInt("token_total", 0));
    }

    @Test
    public void anUnknownCodeShowsTheServerMessage() throws Exception {
        TestApp app = home();
        app.click("Top up");
        app.click("Redeem a code");
        app.type("code_edit_text", "NOSUCHCODE");
        app.click("Redeem");
        assertEquals("Invalid redeem code", ShadowToast.getTextOfLatestToast());
        // A refused code leaves the count at the starting 3.
        assertEquals("3", ((TextView) app.find("available_asks_number_archive")).getText().toString());
    }

    @Test
    public void askOpensTheSubjectGrid() throws Exception {
        TestApp app = home();
        app.click("fab");
        assertTrue(app.current() instanceof SubjectsGridViewActivity);
        app.find("Mathematics");
    }

    @Test
    public void profileOpensTheProfile() throws Exception {
        TestApp app = home();
        app.click("Profile");
        assertTrue(app.texts(), app.current() instanceof ProfileActivity);
    }
}
