/*
 * Builds request URLs against one host and a mutable port, and runs the app's login, registration,
 * availability-check, phone-verification, question and rating calls from values carried in a
 * Bundle. Each do* method reads a request id from the extras and returns silently when it is
 * undefined. Otherwise it marks that row STARTED through ActivateIntentService.updateUri, performs
 * the HTTP call, records SUCCESS with the body or ERROR with a message, and calls
 * dumpAllNetRequest. Many of them delegate to executeOnAllPorts, which walks servPortList and
 * rewrites the static SERV_PORT before every attempt. buildUrl, getBaseUrl and getFullAssetUrl
 * therefore always use whichever port was set last, by any caller.
 */
package co.drasalix.snapask.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import co.drasalix.snapask.L;
import co.drasalix.snapask.db.NetRequestModel;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.service.ActivateIntentService;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to compose and execute http request
 */
public class APIUtil {
    /**
     * API version put into the path by buildUrl as the segment "v1".
     */
    public static final int SERV_VER = 1;
    private static final String TAG = APIUtil.class.getSimpleName();

    /**
     * Current target port, read by every URL builder here. It changes only through setServPort,
     * which each port attempt and each single-port request calls, so its value depends on the most
     * recent call.
     */
    public static int SERV_PORT = 4000;

    /**
     * Read once at class load: the "snapask.host" system property wins, otherwise the built-in
     * default host is used.
     */
    private static String SERV_HOST = System.getProperty("snapask.host", "api.service.example");

    /**
     * Ports that executeOnAllPorts tries, in this order: 4003, then 4001, then 4000. A requested
     * port that is not in this list is never contacted by that method.
     */
    private static int[] servPortList = {4003, 4001, 4000};

    public static URL buildUrl(String action, Map<String, String> paramsMap) {

        Uri.Builder uriBuilder = Uri.parse("http://" + SERV_HOST + ":" + SERV_PORT).buildUpon();

        // "api/v1/register"
        uriBuilder.appendPath("api").appendPath("v" + SERV_VER).appendEncodedPath(action);

        // "?user=foo&passwd=bar"
        if (paramsMap != null) {
            // appendQueryParameter encodes each key and value, and HashMap iteration decides their
            // order. Every caller in this class passes null, so parameters travel in the POST body
            // instead.
            for (Map.Entry<String, String> entrySet : paramsMap.entrySet()) {
                uriBuilder.appendQueryParameter(entrySet.getKey(), entrySet.getValue());
            }
        }

        Uri uri = uriBuilder.build();

        URL url = null;

        try {
            url = new URL(uri.toString());

        } catch (MalformedURLException e) {
            // On failure the stack trace is printed and null is returned; callers use the result
            // without checking it.
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Same scheme, host and current port as buildUrl, without the api/version path.
     */
    public static String getBaseUrl() {
        return "http://" + SERV_HOST + ":" + SERV_PORT;
    }

    /**
     * print log when request status changed
     */
    public static void LogRequest(String method, Long requestId, String status) {
        // Formats the method name, id and new status into one line and hands it to L.D under this
        // class's TAG.
        L.D(TAG, String.format("%s() requestId[%d] setStatus[%s]", method, requestId, status));
    }

    /**
     * try signing in with email by trying ports
     */
    public static void doLoginByEmail(ContentResolver contentResolver, Bundle extras) throws IOException {
        // The id ties this call to a row that the service has already stored; without a valid id
        // nothing is written or sent.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doLoginByEmail", requestId, "STARTED");
        // Dumps the stored requests after the STARTED update, so the log shows the row in its new
        // state.
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("doLoginByEmail() requestId[%d] call http", requestId));

        Map<String, String> paramsMap = new HashMap<>();
        // Missing extras become empty strings, so the map never holds null values.
        paramsMap.put("email", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));
        paramsMap.put("password",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD", ""));

        // -1 means "no port chosen", which makes executeOnAllPorts try every port in servPortList.
        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        // With ensureAllSuccess false, the first port whose reply has status "success" ends the
        // search.
        executeOnAllPorts("doLoginByEmail", contentResolver, requestId, "login", paramsMap, port, false);
    }

    /**
     * try signing in with facebook by trying ports
     * if failed, only logs the failure
     */
    public static void doLoginByFacebook(final ContentResolver contentResolver, Bundle extras) throws IOException {
        // Same pattern as doLoginByEmail, except that a second row is inserted and a failure
        // callback is passed.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doLoginByFacebook", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("%s requestId[%d] call http",
                "doLoginByFacebook", requestId));

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("facebook_id",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_ID", ""));
        paramsMap.put("password",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD", ""));
        paramsMap.put("username",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_USERNAME", ""));
        paramsMap.put("facebook_token",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_TOKEN", ""));

        URL url = null;

        // writeToDb is given a null URL here. The new row's id is read back from the last path
        // segment of the Uri it returns.
        Uri insertedUri = ActivateIntentService.writeToDb(contentResolver, requestId, url);
        // parseLong throws NumberFormatException if that segment is not numeric.
        long newReqId = Long.parseLong(insertedUri.getLastPathSegment());

        // update status of newReqId only
        ActivateIntentService.updateUri(contentResolver, newReqId, "STARTED", null, null);

        // Appended after api/v1/ by buildUrl, giving .../api/v1/login_facebook.json.
        String json = "login_facebook.json";

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        L.D(TAG, String.format("%s() found port[%d] in extras",
                "doLoginByFacebook", port));

        // The callback fires only on the failure branch, before ERROR is written on requestId.
        // Here it only logs, so a failed Facebook login still ends in ERROR on requestId.
        executeOnAllPorts("doLoginByFacebook", contentResolver, requestId, json, paramsMap, port, false,new ExecuteCallback() {
            @Override
            public void onError() throws IOException{
                L.D(TAG, String.format("%s() login fails, try register with facebook",
                        "doLoginByFacebook"));
            }
        });


    }

    /**
     * Hook that executeOnAllPorts calls once, after it decides the request failed and before it
     * writes ERROR. An IOException thrown from onError propagates, so the ERROR update and the
     * final dump are skipped.
     */
    public interface ExecuteCallback {
        void onError() throws IOException;
    }

    /**
     * register for new account with the original inputs and register port
     */
    public static void doRegister(ContentResolver contentResolver, Bundle extras) throws IOException {
        // Sends to a single port with no fallback, unlike the methods built on executeOnAllPorts.
        long registerReqId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (registerReqId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, registerReqId, "STARTED", null, null);
        LogRequest("doRegister", registerReqId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        // The try covers building the map and the POST, so any IOException first records ERROR and
        // is then rethrown. finally dumps the rows on both paths.
        try {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("email",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));
            paramsMap.put("password",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD", ""));
            paramsMap.put("phone",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE", ""));
            paramsMap.put("username",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_USERNAME", ""));
            paramsMap.put("country_code",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE", ""));
            // The boolean is sent as the text "true" or "false".
            paramsMap.put("register_as_tutor",
                    String.valueOf(extras.getBoolean(
                            "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_REGISTER_AS_TUTOR", false)));
            paramsMap.put("facebook_id",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_ID", ""));
            paramsMap.put("facebook_token",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_TOKEN", ""));
            paramsMap.put("curriculum",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CURRICULUM", ""));
            int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
            L.D(TAG, String.format("%s() requestId[%d] call http on port[%d]", "doRegister", registerReqId, port));
            // When the extras carry no port (-1), setServPort ignores it. The request then goes to
            // whatever SERV_PORT an earlier call left, possibly the last port an executeOnAllPorts
            // loop tried.
            APIUtil.setServPort(port);
            URL url = APIUtil.buildUrl("register", null);

            // POSTING
            String strMessage = NetUtil.httpPost(url, paramsMap);

            // SUCCESS
            ActivateIntentService.updateUri(contentResolver, registerReqId, "SUCCESS", strMessage,
                    null);
            // SUCCESS stores the raw body without inspecting it; this method writes ERROR only
            // when an IOException is thrown.
            LogRequest("doRegister", registerReqId, "SUCCESS");
        } catch (IOException e) {
            // ERROR
            ActivateIntentService.updateUri(contentResolver, registerReqId, "ERROR", null,
                    e.getMessage());
            LogRequest("doRegister", registerReqId, "ERROR");
            // Rethrown after recording, so the caller also sees the failure.
            throw e;
        } finally {
            NetRequestContentProvider.dumpAllNetRequest(contentResolver);
        }
    }

    /**
     * check the app version on the available servers
     */
    public static void doHealthCheck(ContentResolver contentResolver, Bundle extras) throws IOException {
        // STARTED is not written here because executeOnAllPorts writes it first thing.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("device", "android");
        // The fixed number 28 is sent as the string "28" alongside device "android".
        paramsMap.put("version", String.valueOf(28));

        // Runs the app_version check on the extras port, or on every port when it is -1. The first
        // "success" reply ends the search.
        executeOnAllPorts("doHealthCheck", contentResolver, requestId, "app_version", paramsMap, port, false);
    }

    /**
     * request a verification code for the phone number through nexmo
     */
    public static void doPhoneVerificationCode(ContentResolver contentResolver, Bundle extras) throws IOException {
        // This request goes to the URL returned by NexmoUtil.verify, not to SERV_HOST, so
        // SERV_PORT has no effect on it.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doVerificationCode", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("%s requestId[%d] call http",
                "doVerificationCode", requestId));

        String countryCode = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE",
                "");
        String phone = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE", "");
        String brand = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_BRAND", "");

        // The country code, phone and brand from the extras, each defaulting to "", are all
        // encoded into this URL by NexmoUtil.verify.
        URL nexmoUrl = NexmoUtil.verify(countryCode, phone, brand);

        NetRequestModel newReqModel = new NetRequestModel(nexmoUrl.toString());
        // The outcome below is stored on the row created here (newReqId); requestId only receives
        // the STARTED update above.
        Uri insertedUri = ActivateIntentService.writeToDb(contentResolver, requestId, nexmoUrl);
        // parseLong throws NumberFormatException if the Uri's last segment is not numeric.
        long newReqId = Long.parseLong(insertedUri.getLastPathSegment());

        // update status of newReqId only
        ActivateIntentService.updateUri(contentResolver, newReqId, "STARTED", null, null);

        try {
            // GETTING
            String strJson = NetUtil.httpGet(nexmoUrl);
            L.D(TAG, String.format("nexmo response[%s]", strJson));
            // SUCCESS or ERROR
            String status = null;
            String errorText = null;
            try {
                // A non-JSON body, or one without "status", throws JSONException. That leaves
                // status null, which falls to the ERROR branch with errorText possibly null.
                JSONObject jsonObject = new JSONObject(strJson);
                status = jsonObject.getString("status");
                if (jsonObject.has("error_text"))
                    errorText = jsonObject.getString("error_text");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only the string "0" counts as success. For example, {"status":"0"} gives SUCCESS
            // with the whole body, while {"status":"3"} gives ERROR with the reply's error_text,
            // if present.
            if ("0".equals(status)) {
                ActivateIntentService.updateUri(contentResolver, newReqId, "SUCCESS", strJson, null);
                LogRequest("doVerificationCode", requestId, "SUCCESS");
            } else {
                ActivateIntentService.updateUri(contentResolver, newReqId, "ERROR", null, errorText);
                LogRequest("doVerificationCode", requestId, "ERROR");
            }
        } catch (IOException e) {
            L.D(TAG, String.format("error[%s]",
                    e.getMessage()));
            // Transport failures are recorded on newReqId and then rethrown, after finally has
            // dumped the rows.
            ActivateIntentService.updateUri(contentResolver, newReqId, "ERROR", null, e.getMessage());
            LogRequest("doVerificationCode", requestId, "ERROR");
            throw e;
        } finally {
            NetRequestContentProvider.dumpAllNetRequest(contentResolver);
        }
    }

    /**
     * Mirrors doPhoneVerificationCode but calls NexmoUtil.check with the verify request id and the
     * code typed by the user. It records the result on a newly inserted row under the same
     * "0"-means-success rule.
     */
    public static void doPhoneCheckCode(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doPhoneCheckCode", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("%s requestId[%d] call http",
                "doPhoneCheckCode", requestId));

        String verifyRequestId = extras.getString(
                "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_VERIFY_REQUEST_ID", "");
        String code = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CODE", "");

        // Both values default to "" when missing from the extras and are encoded into the check
        // URL by NexmoUtil.check.
        URL nexmoUrl = NexmoUtil.check(verifyRequestId, code);

        NetRequestModel newReqModel = new NetRequestModel(nexmoUrl.toString());
        Uri insertedUri = ActivateIntentService.writeToDb(contentResolver, requestId, nexmoUrl);
        long newReqId = Long.parseLong(insertedUri.getLastPathSegment());

        // update status of newReqId only
        ActivateIntentService.updateUri(contentResolver, newReqId, "STARTED", null, null);

        try {
            // GETTING
            String strJson = NetUtil.httpGet(nexmoUrl);
            L.D(TAG, String.format("nexmo response[%s]", strJson));
            // SUCCESS or ERROR
            String status = null;
            String errorText = null;
            try {
                JSONObject jsonObject = new JSONObject(strJson);
                // getString throws when "status" is absent, which leaves status null and produces
                // ERROR below.
                status = jsonObject.getString("status");
                if (jsonObject.has("error_text"))
                    errorText = jsonObject.getString("error_text");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Any reply other than "0", including an unparseable one, is stored as ERROR with
            // error_text or null.
            if ("0".equals(status)) {
                ActivateIntentService.updateUri(contentResolver, newReqId, "SUCCESS", strJson, null);
                LogRequest("doPhoneCheckCode", requestId, "SUCCESS");
            } else {
                ActivateIntentService.updateUri(contentResolver, newReqId, "ERROR", null, errorText);
                LogRequest("doPhoneCheckCode", requestId, "ERROR");
            }
        } catch (IOException e) {
            L.D(TAG, String.format("error[%s]",
                    e.getMessage()));
            ActivateIntentService.updateUri(contentResolver, newReqId, "ERROR", null, e.getMessage());
            LogRequest("doPhoneCheckCode", requestId, "ERROR");
            // Rethrown after recording, so the caller sees transport failures; the finally block
            // still runs first.
            throw e;
        } finally {
            NetRequestContentProvider.dumpAllNetRequest(contentResolver);
        }
    }

    /**
     * -1 is the only rejected value. Any other int, including 0 or a negative number, becomes the
     * new SERV_PORT without a range check. For example, setServPort(-1) right after an attempt on
     * 4000 leaves the port at 4000.
     */
    public static void setServPort(int port) {
        if (port != -1) {
            SERV_PORT = port;
            L.D(TAG, String.format("saveServPort(%d)", port));
        } else {
            L.D(TAG, String.format("saveServPort rejected port[%d]", port));
        }
    }

    /**
     * check the email on all ports, every port has to succeed
     */
    public static void doEmailCheck(ContentResolver contentResolver, Bundle extras) throws IOException {

        // The port extra is ignored: -1 is hard-coded, so all three ports are always tried.
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));

        // With ensureAllSuccess true, every port must answer "success". The first other status
        // stops the loop and ends in ERROR.
        executeOnAllPorts("doEmailCheck", contentResolver, requestId, "check_email", paramsMap, -1, true);
    }

    public static void doPhoneCheck(ContentResolver contentResolver, Bundle extras) throws IOException {

        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // Unlike doEmailCheck, this honours a port from the extras, which narrows the check to
        // that single port.
        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("country_code",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE", ""));
        paramsMap.put("phone", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE", ""));

        executeOnAllPorts("doPhoneCheck", contentResolver, requestId, "check_phone", paramsMap, port, true);
    }

    /**
     * main function that executes http on multiple ports
     */
    private static void executeOnAllPorts(String method, ContentResolver contentResolver, long requestId, String action,
                                          Map<String, String> paramsMap, int port, boolean ensureAllSuccess) throws IOException {

        // Same behaviour with no failure callback.
        executeOnAllPorts(method, contentResolver, requestId, action, paramsMap, port, ensureAllSuccess, null);
    }

    /**
     * executes http on the given port, or on every port when port is -1;
     * without ensureAllSuccess the first success stops trying other ports,
     * with ensureAllSuccess the first failed status stops trying other ports
     */
    private static void executeOnAllPorts(String method, ContentResolver contentResolver, long requestId, String action,
                                          Map<String, String> paramsMap, int port, boolean ensureAllSuccess, ExecuteCallback executeCallback) throws IOException {


        // set state to STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        // This STARTED update runs even when the caller already wrote STARTED, so the row is
        // simply set to the same state again.
        LogRequest(method, requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        // Starts true and changes on these paths only: a JSONException or a failed status under
        // ensureAllSuccess sets it false, and a "success" reply without ensureAllSuccess sets it
        // true again. IOExceptions leave it unchanged.
        boolean success = true;
        // put(0, ...) replaces index 0 each time, so the array holds at most one entry: the last
        // reply received. For example, if all three ports answer "success" under ensureAllSuccess,
        // only the 4000 reply is kept.
        JSONArray resultJsonArray = new JSONArray();
        // Holds the most recent failure: an IOException, a JSONException, or an Exception wrapping
        // the reply's "response" text. The checks after the loop depend on its type.
        Exception lastError = null;

        for (int servPort : servPortList) {
            // If port is neither -1 nor in servPortList, every iteration skips. The array stays
            // empty and the request ends in ERROR with "unknown error".
            if (port != -1 && port != servPort) {
                L.D(TAG, String.format("port set to [%d], skip trying port[%d]", port, servPort));
                continue;
            }

            try {
                // SUCCESS or ERROR
                APIUtil.setServPort(servPort);
                URL url = APIUtil.buildUrl(action, null);
                L.D(TAG, String.format("trying action at [%s]", action, url));
                String strJson = NetUtil.httpPost(url, paramsMap);
                L.D(TAG, String.format("result[%s]", strJson));

                try {
                    JSONObject jsonObjectToSave = new JSONObject();
                    jsonObjectToSave.put("servPort", servPort);
                    jsonObjectToSave.put("result", strJson);
                    // Stored before the body is parsed, so even a non-JSON reply becomes the
                    // recorded result.
                    resultJsonArray.put(0, jsonObjectToSave);

                    JSONObject jsonObject = new JSONObject(strJson);
                    String status = null;
                    if (jsonObject.has("status"))
                        status = jsonObject.getString("status");

                    // Under ensureAllSuccess a "success" reply changes nothing and the loop moves
                    // on to the next port.
                    if ("success".equals(status)) {
                        if (!ensureAllSuccess) {
                            L.D(TAG, "found one success, safe to skip trying other ports");
                            lastError = null;
                            success = true;
                            break;
                        }

                    } else {
                        // A missing or non-"success" status uses the reply's "response" text as
                        // the error. If that field is absent, any earlier lastError is kept.
                        if (jsonObject.has("response"))
                            lastError = new Exception(jsonObject.getString("response"));

                        if (ensureAllSuccess) {
                            L.D(TAG, "found one error, safe to skip trying other ports");
                            success = false;
                            break;
                        }

                    }
                } catch (JSONException e) {
                    // Marks the attempt as failed but still tries the remaining ports. Without
                    // ensureAllSuccess a later "success" sets success back to true and clears
                    // lastError.
                    e.printStackTrace();
                    lastError = e;
                    success = false;
                    continue;
                }
            } catch (IOException e) {
                // Connection failures are recorded and the loop continues; success and the result
                // array are left untouched.
                L.D(TAG, String.format("error[%s]",
                        e.getMessage()));
                lastError = e;
            }
        }

        // Fails when a status check failed, when no port replied, or when the last error is not an
        // IOException. For example, if all three ports throw IOException, the array is empty, so
        // ERROR is written and that IOException is rethrown.
        if (!success || resultJsonArray.length() == 0 || (lastError != null && !(lastError instanceof IOException))) {

            // Runs before the ERROR update, so an exception thrown by the callback prevents that
            // update.
            if (executeCallback != null) executeCallback.onError();

            // ERROR
            ActivateIntentService.updateUri(contentResolver, requestId, "ERROR", null,
                    lastError != null ? lastError.getMessage() : "unknown error");
            LogRequest(method, requestId, "ERROR");
            // Only IOExceptions reach the caller. Status and parsing failures end quietly with an
            // ERROR row.
            if (lastError != null && lastError instanceof IOException) throw (IOException) lastError;

        } else {

            // SUCCESS
            ActivateIntentService.updateUri(contentResolver, requestId, "SUCCESS",
                    resultJsonArray.toString(), null);
            // The stored body is the array text, for example
            // [{"servPort":4001,"result":"<reply>"}].
            LogRequest(method, requestId, "SUCCESS");
        }

        // Skipped when an IOException is rethrown above, because nothing catches it here.
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);
    }

    /**
     * Writes no STARTED update before posting and targets one port with no fallback, like
     * doRegister.
     */
    public static void doRegisterPhone(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        try {
            HashMap<String, String> paramsMap = new HashMap<>();
            paramsMap.put("country_code",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE", ""));
            paramsMap.put("phone",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE", ""));
            paramsMap.put("username",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_USERNAME", ""));
            paramsMap.put("password",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD", ""));
            paramsMap.put("register_as_tutor", String.valueOf(
                    extras.getBoolean("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_REGISTER_AS_TUTOR",
                            false)));
            paramsMap.put("curriculum",
                    extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CURRICULUM", ""));
            int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
            L.D(TAG, String.format("%s() requestId[%d] call http on port[%d]",
                    "doRegisterPhone", requestId, port));
            // A missing port (-1) is ignored, so the POST goes to the last SERV_PORT that was set.
            APIUtil.setServPort(port);

            URL url = APIUtil.buildUrl("register_phone", null);

            // POSTING
            String strMessage = NetUtil.httpPost(url, paramsMap);

            // SUCCESS
            ActivateIntentService.updateUri(contentResolver, requestId, "SUCCESS", strMessage,
                    null);
            LogRequest("doRegisterPhone", requestId, "SUCCESS");
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR
            ActivateIntentService.updateUri(contentResolver, requestId, "ERROR", null,
                    e.getMessage());
            LogRequest("doRegisterPhone", requestId, "ERROR");
            // The trace is printed, ERROR is recorded, and the exception is rethrown; finally
            // dumps the rows either way.
            throw e;
        } finally {
            NetRequestContentProvider.dumpAllNetRequest(contentResolver);
        }
    }

    /**
     * Phone login tries ports the same way as doLoginByEmail, stopping at the first "success".
     */
    public static void doLoginByPhone(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doLoginByPhone", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("%s() requestId[%d] call http",
                "doLoginByPhone", requestId));

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("phone", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE", ""));
        paramsMap.put("country_code",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE", ""));
        paramsMap.put("password",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD", ""));

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        executeOnAllPorts("doLoginByPhone", contentResolver, requestId, "login_phone", paramsMap, port, false);
    }

    /**
     * Sends the code with the user's email and auth token to api/v1/redeem.json.
     */
    public static void doRedeemCode(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doRedeemCode", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        L.D(TAG, String.format("%s() requestId[%d] call http",
                "doRedeemCode", requestId));

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));
        paramsMap.put("auth_token",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_AUTH_TOKEN", ""));
        paramsMap.put("code", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CODE", ""));

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        executeOnAllPorts("doRedeemCode", contentResolver, requestId, "redeem.json", paramsMap, port, false);
    }

    /**
     * Marks a question finished on the port chosen by the extras, or on any port in servPortList
     * that answers "success".
     */
    public static void doFinishQuestion(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doFinishQuestion", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));
        paramsMap.put("auth_token",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_AUTH_TOKEN", ""));
        // A missing question id is sent as "-1".
        paramsMap.put("question_id", String.valueOf(
                extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_QUESTION_ID", -1)));

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        executeOnAllPorts("doFinishQuestion", contentResolver, requestId, "questions/finish.json", paramsMap, port, false);
    }

    /**
     * Submits a rating; each missing int extra is sent as "-1".
     */
    public static void doRateTutor(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doRateTutor", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("email", extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", ""));
        paramsMap.put("auth_token",
                extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_AUTH_TOKEN", ""));
        paramsMap.put("tutor_id", String.valueOf(
                extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_TUTOR_ID", -1)));
        paramsMap.put("score", String.valueOf(
                extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_SCORE", -1)));
        paramsMap.put("question_id", String.valueOf(
                extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_QUESTION_ID", -1)));

        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);
        // Stops at the first port whose reply has status "success".
        executeOnAllPorts("doRateTutor", contentResolver, requestId, "tutors/rate.json", paramsMap, port, false);
    }

    public static String getFullAssetUrl(String path) {
        return "http://" + SERV_HOST + ":" + SERV_PORT + path;
    }

    /**
     * Uploads the question image and its text fields as one multipart POST through Apache
     * HttpClient rather than NetUtil. It then parses the reply with Gson.
     */
    public static void doSubmitQuestion(ContentResolver contentResolver, Bundle extras) throws IOException {
        long requestId = ActivateIntentService.extractRequestIdFromIntent(extras);
        if (requestId == ActivateIntentService.REQUEST_ID_UNDEFINED) return;

        // STARTED
        ActivateIntentService.updateUri(contentResolver, requestId, "STARTED", null, null);
        LogRequest("doSubmitQuestion", requestId, "STARTED");
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);

        String imagePath = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_IMAGE_PATH", "");
        String email = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL", "");
        String subId = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_SUBJECT_ID", "");
        String description = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_DESCRIPTION",
                "");
        String authToken = extras.getString("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_AUTH_TOKEN", "");
        int port = extras.getInt("co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT", -1);

        // A missing port (-1) is ignored, so the upload goes to the last SERV_PORT that was set.
        setServPort(port);
        URL url = buildUrl("questions/add_new.json", null);

        File imageFile = new File(imagePath);
        // Keeps the text after the last separator. "/sdcard/pics/q1.jpg" gives "q1.jpg"; with no
        // separator lastIndexOf returns -1 and the whole path is used.
        String imageName = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1);
        // The part is always labelled image/jpeg, whatever the file actually holds.
        ContentType imageType = ContentType.create("image/jpeg");
        FileBody imageFileBody = new FileBody(imageFile, imageType, imageName);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Text parts are declared as UTF-8 so non-ASCII descriptions survive the upload.
        ContentType contentType = ContentType.create("text/plain", "UTF-8");
        builder.addTextBody("email", email, contentType);
        builder.addTextBody("auth_token", authToken, contentType);
        builder.addTextBody("subject_id", subId + "", contentType);
        builder.addTextBody("description", description, contentType);
        builder.addPart("picture", imageFileBody);
        // A new client is made for this one request, and its connection manager is shut down once
        // the body has been read.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toString());
        Log.d("HttpSubmitQuestion", "build");

        HttpEntity httpEntity = builder.build();

        Log.d("HttpSubmitQuestion", "send0");

        httpPost.setEntity(httpEntity);

        Log.d("HttpSubmitQuestion", "send1");

        // No catch surrounds this call. An IOException from execute or from reading the body goes
        // straight to the caller, leaving the row at STARTED and skipping the final dump.
        HttpResponse httpResponse = httpClient.execute(httpPost);
        String strMessage = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
        httpClient.getConnectionManager().shutdown();

        L.D(TAG, String.format("doSubmitQuestion() strMessage[%s]", strMessage));

        // The anonymous subclass keeps the generic type, so Gson can build a BaseResponse holding
        // a Question.
        Type type = new TypeToken<BaseResponse<Question>>() {
        }.getType();

        // A null result, which Gson returns for an empty body, is handled as a parse failure
        // below.
        BaseResponse<Question> baseResponse = GsonUtil.getInstance().fromJson(strMessage, type);

        // A reply that gives no object is stored as ERROR with a fixed message and is not thrown.
        if (baseResponse == null) {
            Exception lastError = new Exception("cannot parse response json");

            // ERROR
            ActivateIntentService.updateUri(contentResolver, requestId, "ERROR", null, lastError.getMessage());
            LogRequest("doSubmitQuestion", requestId, "ERROR");
        } else if (baseResponse.isSuccess()) {
            // SUCCESS
            ActivateIntentService.updateUri(contentResolver, requestId, "SUCCESS", strMessage, null);
            // Stores the raw JSON text, not the parsed object.
            LogRequest("doSubmitQuestion", requestId, "SUCCESS");
        } else {
            // Server-side rejection: the reply's response text becomes the stored error message.
            Exception lastError = new Exception(baseResponse.getResponse());

            // ERROR
            ActivateIntentService.updateUri(contentResolver, requestId, "ERROR", null,
                    lastError != null ? lastError.getMessage() : "unknown error");
            LogRequest("doSubmitQuestion", requestId, "ERROR");
        }

        // Reached on all three outcomes above, but not when an exception escapes earlier.
        NetRequestContentProvider.dumpAllNetRequest(contentResolver);
    }
}
