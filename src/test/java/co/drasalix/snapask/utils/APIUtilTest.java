/*
 * Exercises the app's backend calls end to end. An ActivateIntentService factory builds each call
 * around a request id from ticket, TestApp.runServices runs it, and its status, result and error
 * are read back from the NetRequestContentProvider row for that id. Subject and question lists are
 * fetched through QuestionIntentService and read from CoreContentProvider. Log-in replies go to
 * ActivateActivity.processLoginResult, which stores the email, token and id that later calls take
 * from preferences. A test must therefore sign up and log in before calls that need credentials.
 * Two tests check the request table through its provider and through greenDAO.
 */
package co.drasalix.snapask.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import co.drasalix.snapask.TestApp;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.activity.ActivateActivity.ActivationModel;
import co.drasalix.snapask.activity.QuestionRoomActivity;
import co.drasalix.snapask.db.DaoMaster;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.db.NetRequestModelDao;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.conversation.Message;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.provider.CoreContentProvider;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;
import co.drasalix.snapask.service.QuestionIntentService;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.dao.internal.DaoConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend and SMS code calls as the app makes them: requests go through ActivateIntentService and
 * QuestionIntentService to the stand-in server, and their outcome is read where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class APIUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void startServer() {
        // The server keeps accounts across tests, which is why every account here is made from a
        // random newPhone.
        TestApp.startServer();
    }

    @Test
    public void phoneSignUpTakesTheSmsCodeAndLogsIn() throws Exception {
        String phone = newPhone();
        assertEquals("SUCCESS", request(ActivateIntentService.generateIntentForPhoneCheck(context, ticket(), "86", phone, 4000))[0]);

        // The sent code only appears on standard output. Output is redirected into a buffer for
        // this one call and restored in finally even if the request throws.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        String[] sent;
        try {
            sent = request(ActivateIntentService.generateIntentForPhoneVerificationCode(context, ticket(), "+86", phone, "Ask Tutor"));
        } finally {
            System.setOut(console);
        }
        // Finds "+86", the phone, and later "your code is" followed by four digits. The plus sign
        // is escaped because it is a regex operator.
        Matcher printedCode = Pattern.compile("\\+86" + phone + ".* your code is (\\d{4})").matcher(printed.toString());
        assertTrue(printed.toString(), printedCode.find());
        String code = printedCode.group(1);
        // The verification request id from the send reply ties the following checks to this code.
        String verifyId = new JSONObject(sent[1]).getString("request_id");
        // Picks a code that cannot be right: 1111 when the real code is 0000, otherwise 0000.
        String[] refused = request(ActivateIntentService.generateIntentForPhoneCheckCode(context, ticket(), verifyId, code.equals("0000") ? "1111" : "0000"));
        assertEquals("ERROR", refused[0]);
        assertEquals("The code provided does not match the expected value", refused[2]);
        assertEquals("SUCCESS", request(ActivateIntentService.generateIntentForPhoneCheckCode(context, ticket(), verifyId, code))[0]);

        String[] registered = request(ActivateIntentService.generateIntentForRegisterPhoneCode(context, ticket(), "amy", "secret", phone, "86", 4000, false));
        assertEquals("success", new JSONObject(registered[1]).getString("status"));
        // Once registered, the same phone check must fail, with the reason in the error column.
        assertEquals("Phone number has already been taken",
                request(ActivateIntentService.generateIntentForPhoneCheck(context, ticket(), "86", phone, 4000))[2]);
        assertEquals("Wrong password", request(ActivateIntentService.generateIntentForLoginWithPhone(context, ticket(), phone, "86", "nope", 4000))[2]);

        String[] login = request(ActivateIntentService.generateIntentForLoginWithPhone(context, ticket(), phone, "86", "secret", 4000));
        ActivationModel model = new ActivationModel();
        model.setLoginMode(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE);
        model.setPassword("secret");
        // A null return means the log-in was accepted. The account was registered with tutor
        // false, so the role must be student.
        assertNull(ActivateActivity.processLoginResult(context, model, login[1]));
        assertEquals(ActivationModel.ROLE_STUDENT, model.getRole());
        assertEquals(phone, PrefManager.getAppPreference(context).getString("phone", null));
    }

    @Test
    public void emailSignUpLogsInByEmailAndFacebook() throws Exception {
        // The health-check result column holds a list of attempts, so body() takes the first
        // attempt's body before reading force_update.
        assertFalse(new JSONObject(body(request(ActivateIntentService.generateIntentForHealthCheck(context, ticket(), -1))))
                .getJSONObject("data").getBoolean("force_update"));
        ActivationModel model = new ActivationModel();
        model.setLocation(ActivationModel.LOCATION_SG);
        // Email, phone and Facebook id all use random digits so reruns against the same server do
        // not collide.
        model.setEmail("kim" + newPhone() + "@example.com");
        model.setPassword("pw");
        model.setPhone(newPhone());
        model.setUsername("kim");
        model.setRole(ActivationModel.ROLE_STUDENT);
        model.setCurriculum(ActivationModel.CURRICULUM_SG_AL);
        model.setFbId(newPhone());
        assertEquals("SUCCESS", request(ActivateIntentService.generateIntentForEmailCheck(context, ticket(), model.getEmail()))[0]);
        String[] registered = request(ActivateIntentService.generateIntentForRegister(context, ticket(), model));
        assertTrue(new JSONObject(registered[1]).getJSONObject("data").getInt("id") > 0);
        assertEquals("Email has already been taken", request(ActivateIntentService.generateIntentForEmailCheck(context, ticket(), model.getEmail()))[2]);

        model.setLoginMode(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_EMAIL);
        // Email log-in must store the account's email in preferences, and Facebook log-in with the
        // id registered alongside it must also be accepted.
        assertNull(ActivateActivity.processLoginResult(context, model, request(ActivateIntentService.generateIntentForLoginWithEmail(context, ticket(), model))[1]));
        assertEquals(model.getEmail(), PrefManager.getEmail(context));
        model.setLoginMode(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_FACEBOOK);
        assertNull(ActivateActivity.processLoginResult(context, model, request(ActivateIntentService.generateIntentForLoginWithFacebook(context, ticket(), model))[1]));
        // A fresh random Facebook id has no account, so that log-in must fail with this error.
        model.setFbId(newPhone());
        assertEquals("No account with this Facebook id", request(ActivateIntentService.generateIntentForLoginWithFacebook(context, ticket(), model))[2]);
    }

    @Test
    public void signUpAndLogInKeepThePasswordOutOfTheAddress() throws Exception {
        final List<String> asked = new ArrayList<>();
        // HttpURLConnection consults the default ResponseCache on each request, so get() sees
        // every address the app calls. Returning null means no cached reply, and the request goes
        // to the server as normal.
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // A room's subscribe that an earlier test left polling passes here too.
                if (uri.getPath().startsWith("/api/")) asked.add(uri.toString());
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            signUp(false);
        } finally {
            // Restored in finally so later tests' requests are not recorded.
            ResponseCache.setDefault(null);
        }
        // signUp makes exactly two API calls, register and log-in, and neither address may contain
        // the password.
        assertEquals(asked.toString(), 2, asked.size());
        for (String address : asked) assertFalse(address, address.contains("password"));
    }

    @Test
    public void questionGoesToATutorAndIsFinishedRatedAndArchived() throws Exception {
        String tutorPhone = signUp(true);
        // The tutor's credentials are copied now, because signing up the student next overwrites
        // the same preferences.
        String tutorEmail = PrefManager.getEmail(context);
        String tutorToken = PrefManager.getAppPreference(context).getString("authToken", null);
        int tutorId = PrefManager.getId(context);
        String studentPhone = signUp(false);
        String email = PrefManager.getEmail(context);
        String token = PrefManager.getAppPreference(context).getString("authToken", null);
        fetch(QuestionIntentService.ACTION_GET_SUBJECT_LIST);
        Cursor subjects = resolver.query(CoreContentProvider.createUriForSubject(), null, null, null, null);
        // The subject list fetched into the provider is expected to hold 10 rows.
        assertEquals(10, subjects.getCount());
        subjects.close();

        File picture = new File(context.getCacheDir(), "question.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A five-byte file is enough for the upload; only the stored picture's reachability is
        // checked.
        out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        out.close();
        String[] submitted = request(ActivateIntentService.generateIntentForSubmitQuestion(context, ticket(), email, token, -1, "1", picture.getPath(), "What is 2+2?"));
        // The TypeToken keeps the generic BaseResponse<Question> type that Gson needs to build the
        // nested question.
        Question question = GsonUtil.getInstance().<BaseResponse<Question>>fromJson(submitted[1], new TypeToken<BaseResponse<Question>>() {
        }.getType()).getData();
        assertEquals("Mathematics", question.getSubject().getDescription());
        // The returned picture path is turned into a full asset URL and must answer 200, so the
        // server kept the upload.
        HttpURLConnection picture200 = (HttpURLConnection) new URL(APIUtil.getFullAssetUrl(question.getPictureUrl())).openConnection();
        assertEquals(200, picture200.getResponseCode());

        logIn(tutorPhone);
        fetch(QuestionIntentService.ACTION_GET_OPEN_QUESTION);
        // After the tutor fetches open questions, the local copy must have status
        // CustomWaitingForTutor.
        assertEquals("CustomWaitingForTutor", localStatus(question.getId()));
        // Postman sends the greeting as the tutor. The reply's message must be attributed to the
        // tutor's email.
        String greeting = new QuestionRoomActivity.Postman(tutorEmail, tutorToken, tutorId, question.getId()).sendTextMessage("Hi, I am your tutor");
        Message message = GsonUtil.getInstance().<BaseResponse<Message>>fromJson(greeting, new TypeToken<BaseResponse<Message>>() {
        }.getType()).getData();
        assertEquals(tutorEmail, message.getUser().getEmail());

        logIn(studentPhone);
        fetch(QuestionIntentService.ACTION_GET_ACTIVE);
        // After the student fetches active questions, the local status becomes Open.
        assertEquals("Open", localStatus(question.getId()));
        // Finishing uses the tutor's credentials and rating uses the student's. The archive fetch
        // must then store status Finish locally.
        assertEquals("SUCCESS", request(ActivateIntentService.generateIntentForFinishQuestion(context, ticket(), -1, tutorEmail, tutorToken, question.getId()))[0]);
        assertEquals("SUCCESS", request(ActivateIntentService.generateIntentForRateTutor(context, ticket(), -1, email, token, tutorId, question.getId(), 5))[0]);
        fetch(QuestionIntentService.ACTION_GET_ARCHIVE);
        assertEquals("Finish", localStatus(question.getId()));
    }

    @Test
    public void redeemCodeAddsCreditsOnce() throws Exception {
        signUp(false);
        String email = PrefManager.getEmail(context);
        String token = PrefManager.getAppPreference(context).getString("authToken", null);
        // The balance stored at log-in. The redeem must add 10, so a start of 3 must come back as
        // 13.
        int credits = PrefManager.getAppPreference(context).getInt("token_total", -1);
        String[] redeemed = request(ActivateIntentService.generateIntentForRedeemCode(context, ticket(), email, token, "TOPUP10", -1));
        assertEquals(credits + 10, new JSONObject(body(redeemed)).getJSONObject("data").getJSONObject("account_tokens").getInt("total"));
        // A second redeem of the same code and an unknown code must each fail with their own
        // error.
        assertEquals("This code has already been redeemed", request(ActivateIntentService.generateIntentForRedeemCode(context, ticket(), email, token, "TOPUP10", -1))[2]);
        assertEquals("Invalid redeem code", request(ActivateIntentService.generateIntentForRedeemCode(context, ticket(), email, token, "NOSUCHCODE", -1))[2]);
    }

    @Test
    public void requestRowUpdatesReachOnlyTheirRowAndTellTheirObservers() {
        // Two rows, so an update on one can be checked against the other.
        long first = ticket(), second = ticket();
        ActivateIntentService.updateUri(resolver, first, "STARTED", null, null);
        ActivateIntentService.updateUri(resolver, second, "STARTED", null, null);
        ContentValues done = new ContentValues();
        done.put("status", "SUCCESS");
        // The selection limits the update to rows still pending or started. Only the first id's
        // row changes, so the count is 1.
        assertEquals(1, resolver.update(NetRequestContentProvider.createUri(first), done, "status=? or status=?", new String[]{"PENDING", "STARTED"}));
        Cursor c = resolver.query(NetRequestContentProvider.createUri(second), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("STARTED", c.getString(c.getColumnIndex("status")));
        c.close();

        final boolean[] told = new boolean[1];
        // With no handler, onChange runs on the notifying thread, so told is set by the time
        // update returns. notifyForDescendants is false, so the observer listens on CONTENT_URI
        // itself.
        resolver.registerContentObserver(NetRequestContentProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        // Updating the whole table URI must notify observers of that URI.
        resolver.update(NetRequestContentProvider.CONTENT_URI, done, null, null);
        assertTrue(told[0]);
    }

    @Test
    public void requestDaoUpdatesAndDeletesByKey() {
        // A separate database file keeps this DAO check apart from the app's request table.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(context, "netrequest-dao", null).getWritableDatabase();
        NetRequestModelDao dao = new NetRequestModelDao(new DaoConfig(db, NetRequestModelDao.class));
        NetRequestModel request = new NetRequestModel("http://localhost:4000/api/v1/login");
        request.setRequestId(7L);
        dao.insert(request);
        request.setStatus("SUCCESS");
        dao.update(request);
        // Read back with raw SQL so the check does not depend on the DAO's own load.
        Cursor c = db.rawQuery("select status from NetRequest where requestId=7", null);
        assertTrue(c.moveToFirst());
        assertEquals("SUCCESS", c.getString(0));
        c.close();
        dao.delete(request);
        // Deleting by the same entity must leave the table empty.
        assertEquals(0, dao.count());
        db.close();
    }

    /** Registers a new phone account as FinishingFragment does and logs it in; returns its phone. */
    private String signUp(boolean tutor) throws Exception {
        String phone = newPhone();
        // The password "pw" must match the one logIn sends.
        request(ActivateIntentService.generateIntentForRegisterPhoneCode(context, ticket(), "user" + phone, "pw", phone, "86", 4000, tutor));
        logIn(phone);
        return phone;
    }

    /** Logs in by phone as ChinaLoginActivity does, which keeps the user's email, token and id in the preferences. */
    private void logIn(String phone) {
        String[] login = request(ActivateIntentService.generateIntentForLoginWithPhone(context, ticket(), phone, "86", "pw", 4000));
        ActivationModel model = new ActivationModel();
        model.setLoginMode(ActivateActivity.CHOOSE_MODE_LOGIN_WITH_PHONE);
        model.setPassword("pw");
        assertNull(ActivateActivity.processLoginResult(context, model, login[1]));
    }

    private long ticket() {
        // Each service call needs its own fresh request id, since request() reads the row for that
        // id.
        return ActivateIntentService.ticket(resolver, "test");
    }

    /** Starts the request as the app does, runs the service and gives the request's status, result and error. */
    private String[] request(Intent intent) {
        // The id is read back from the intent so the row can be found after the service has run.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(intent.getExtras());
        context.startService(intent);
        // The services are drained before the query, so the row already holds the final outcome.
        TestApp.runServices();
        Cursor c = resolver.query(NetRequestContentProvider.createUri(requestId), null, null, null, null);
        // Takes the last row for the id, and fails if there is none.
        assertTrue(c.moveToLast());
        // The order is status, result, error; callers index 0, 1 and 2.
        String[] row = {c.getString(c.getColumnIndex("status")), c.getString(c.getColumnIndex("result")), c.getString(c.getColumnIndex("error"))};
        c.close();
        return row;
    }

    /** The body inside a result that was tried on the server ports. */
    private static String body(String[] row) throws Exception {
        // The result column is a JSON array of attempts. The first element's "result" string is
        // the reply body.
        return new JSONArray(row[1]).getJSONObject(0).getString("result");
    }

    private void fetch(String action) {
        context.startService(new Intent(context, QuestionIntentService.class).setAction(action));
        // After the services are drained, the fetched data is already in CoreContentProvider.
        TestApp.runServices();
    }

    private String localStatus(int questionId) {
        Uri uri = CoreContentProvider.createUriForAQuestion(questionId);
        Cursor c = resolver.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        String status = c.getString(c.getColumnIndex("status"));
        c.close();
        return status;
    }

    private static String newPhone() {
        // Adds 0 to 99999998 to 130000000, giving a nine-digit number from 130000000 to 229999998.
        // A fresh random number keeps accounts distinct across tests and reruns.
        return String.valueOf(130000000L + new Random().nextInt(99999999));
    }
}
