/*
 * Builds Intents aimed at this service and carries out each request on the IntentService worker
 * thread. Every factory starts from a Bundle holding the caller's request id, adds an int action
 * code under BUNDLE_ACTION and then that action's own parameters. onHandleIntent reads the action
 * code back and passes the content resolver and the whole extras bundle to the matching APIUtil
 * method. If that method throws an IOException, the request's row, addressed by
 * NetRequestContentProvider.createUri(requestId), is set to status "ERROR" with the exception
 * message through updateUri.
 */
package co.drasalix.snapask.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.drasalix.snapask.L;
import co.drasalix.snapask.activity.ActivateActivity;
import co.drasalix.snapask.provider.NetRequestContentProvider;
import co.drasalix.snapask.utils.APIUtil;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ActivateIntentService extends NetRequestIntentService {

    /**
     * Extra keys; the factories store values under them and the complete bundle goes unchanged to
     * APIUtil.
     */
    public static final String BUNDLE_ACTION = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_ACTION";
    public static final String BUNDLE_EMAIL = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_EMAIL";
    public static final String BUNDLE_PHONE = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PHONE";
    public static final String BUNDLE_PASSWORD = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PASSWORD";
    public static final String BUNDLE_USERNAME = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_USERNAME";
    public static final String BUNDLE_COUNTRY_CODE = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_COUNTRY_CODE";
    public static final String BUNDLE_REGISTER_AS_TUTOR = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_REGISTER_AS_TUTOR";
    public static final String BUNDLE_FB_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_ID";
    public static final String BUNDLE_FB_TOKEN = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_FB_TOKEN";
    public static final String BUNDLE_PORT = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_PORT";
    public static final String BUNDLE_BRAND = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_BRAND";
    public static final String BUNDLE_CODE = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CODE";
    public static final String BUNDLE_VERIFY_REQUEST_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_VERIFY_REQUEST_ID";
    public static final String BUNDLE_AUTH_TOKEN = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_AUTH_TOKEN";
    public static final String BUNDLE_SCORE = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_SCORE";
    public static final String BUNDLE_QUESTION_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_QUESTION_ID";
    public static final String BUNDLE_TUTOR_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_TUTOR_ID";
    public static final String BUNDLE_CURRICULUM = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_CURRICULUM";
    public static final String BUNDLE_SUBJECT_ID = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_SUBJECT_ID";
    public static final String BUNDLE_IMAGE_PATH = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_IMAGE_PATH";
    public static final String BUNDLE_DESCRIPTION = "co.drasalix.snapask.service.ActivateIntentService.BUNDLE_DESCRIPTION";
    private static final String TAG = ActivateIntentService.class.getSimpleName();

    /**
     * Action codes stored under BUNDLE_ACTION. -1 is also the default determineAction returns when
     * the extra is absent, so no real action may reuse it, and every value must stay distinct or
     * the switch in onHandleIntent will not compile.
     */
    private static final int ACTION_UNDEFINED = -1;
    private static final int ACTION_LOGIN_BY_EMAIL = 1;
    private static final int ACTION_HEALTH_CHECK = 2;
    private static final int ACTION_REGISTER = 3;
    private static final int ACTION_LOGIN_BY_FACEBOOK = 4;
    private static final int ACTION_PHONE_VERIFICATION_CODE = 5;
    private static final int ACTION_PHONE_CHECK_CODE = 6;
    private static final int ACTION_EMAIL_CHECK = 7;
    private static final int ACTION_PHONE_CHECK = 8;
    private static final int ACTION_REGISTER_PHONE = 9;
    private static final int ACTION_LOGIN_BY_PHONE = 10;
    private static final int ACTION_REDEEM_CODE = 11;
    private static final int ACTION_RATE_TUTOR = 12;
    private static final int ACTION_FINISH_QUESTION = 13;
    private static final int ACTION_SUBMIT_QUESTION = 14;

    /**
     * SOURCE retention means the compiler drops this marker; it only tags determineAction's return
     * value as an action code in the source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {
    }

    /**
     * A health check carries only the request id, the action code and the port.
     */
    public static Intent generateIntentForHealthCheck(Context context, Long requestId, int port) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        // Every factory starts from getExtrasForRequestId so the request id is in the bundle; the
        // error path in onHandleIntent reads it back with extractRequestIdFromIntent.
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_HEALTH_CHECK);
        extras.putInt(BUNDLE_PORT, port);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Copies email, phone, password, username, country code, Facebook id and token, port and
     * curriculum from the model, plus a tutor flag.
     */
    public static Intent generateIntentForRegister(Context context, Long requestId, ActivateActivity.ActivationModel activationModel) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_REGISTER);
        extras.putString(BUNDLE_EMAIL, activationModel.getEmail());
        extras.putString(BUNDLE_PHONE, activationModel.getPhone());
        extras.putString(BUNDLE_PASSWORD, activationModel.getPassword());
        extras.putString(BUNDLE_USERNAME, activationModel.getUsername());
        extras.putString(BUNDLE_COUNTRY_CODE, activationModel.getCountryCode());
        // role 1 is the tutor role
        boolean isTutor = activationModel.getRole() == ActivateActivity.ActivationModel.ROLE_TUTOR;
        // Only a boolean is stored, so every role other than ROLE_TUTOR is sent as false.
        extras.putBoolean(BUNDLE_REGISTER_AS_TUTOR, isTutor);
        extras.putString(BUNDLE_FB_TOKEN, activationModel.getFbToken());
        extras.putString(BUNDLE_FB_ID, activationModel.getFbId());
        extras.putInt(BUNDLE_PORT, activationModel.getPort());
        // The curriculum goes in as the string from ActivationModel.curriculumToString, not as its
        // own type.
        extras.putString(BUNDLE_CURRICULUM,
                ActivateActivity.ActivationModel.curriculumToString(activationModel.getCurriculum()));
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Unlike generateIntentForRegister, takes explicit values instead of a model and passes
     * asTutor straight through; no email, Facebook or curriculum extras are set.
     */
    public static Intent generateIntentForRegisterPhoneCode(Context context, Long requestId,
                                                            String username, String password, String phone, String countryCode, int port, boolean asTutor) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_REGISTER_PHONE);
        extras.putString(BUNDLE_USERNAME, username);
        extras.putString(BUNDLE_PHONE, phone);
        extras.putString(BUNDLE_PASSWORD, password);
        extras.putString(BUNDLE_COUNTRY_CODE, countryCode);
        extras.putBoolean(BUNDLE_REGISTER_AS_TUTOR, asTutor);
        extras.putInt(BUNDLE_PORT, port);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Email login sends only email, password and port from the model.
     */
    public static Intent generateIntentForLoginWithEmail(Context context, Long requestId, ActivateActivity.ActivationModel activationModel) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_LOGIN_BY_EMAIL);
        extras.putString(BUNDLE_EMAIL, activationModel.getEmail());
        extras.putString(BUNDLE_PASSWORD, activationModel.getPassword());
        extras.putInt(BUNDLE_PORT, activationModel.getPort());
        intent.putExtras(extras);
        return intent;
    }

    /**
     * The country code is stored as given; a leading "+" is not removed here, unlike in
     * generateIntentForPhoneVerificationCode.
     */
    public static Intent generateIntentForLoginWithPhone(Context context, Long requestId,
                                                         String phone, String countryCode, String password, int port) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_LOGIN_BY_PHONE);
        extras.putString(BUNDLE_PHONE, phone);
        extras.putString(BUNDLE_COUNTRY_CODE, countryCode);
        extras.putString(BUNDLE_PASSWORD, password);
        extras.putInt(BUNDLE_PORT, port);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Puts the same fields as generateIntentForRegister except the curriculum, under the Facebook
     * login action code.
     */
    public static Intent generateIntentForLoginWithFacebook(Context context, Long requestId, ActivateActivity.ActivationModel activationModel) {
        String fbId = activationModel.getFbId();
        activationModel.getPassword();
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_LOGIN_BY_FACEBOOK);
        extras.putString(BUNDLE_EMAIL, activationModel.getEmail());
        extras.putString(BUNDLE_PHONE, activationModel.getPhone());
        extras.putString(BUNDLE_PASSWORD, activationModel.getPassword());
        extras.putString(BUNDLE_USERNAME, activationModel.getUsername());
        extras.putString(BUNDLE_COUNTRY_CODE, activationModel.getCountryCode());
        // role 1 is the tutor role
        boolean isTutor = activationModel.getRole() == ActivateActivity.ActivationModel.ROLE_TUTOR;
        extras.putBoolean(BUNDLE_REGISTER_AS_TUTOR, isTutor);
        extras.putString(BUNDLE_FB_ID, fbId);
        extras.putString(BUNDLE_FB_TOKEN, activationModel.getFbToken());
        extras.putInt(BUNDLE_PORT, activationModel.getPort());
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Writes status, result and error into the row for requestId. With null selection and
     * arguments the URI alone picks the row. The update count is only logged, and the URI is
     * returned even when it is 0. ContentValues keeps a null value as an explicit null, so
     * onHandleIntent's call with result null writes null into that column.
     */
    public static Uri updateUri(ContentResolver contentResolver, Long requestId, String status, String result, String errorMessage) {
        int count;
        ContentValues cv = new ContentValues();
        Uri uri = NetRequestContentProvider.createUri(requestId);
        cv.put("status", status);
        cv.put("result", result);
        cv.put("error", errorMessage);
        count = contentResolver.update(uri, cv, null, null);
        L.D(TAG, String.format("update  NetRequest count[%d]", count));
        return uri;
    }

    public static Bundle getExtrasForHealthCheck(Long requestId) {
        Bundle extras = getExtrasForRequestId(requestId);
        return null;
    }

    /**
     * Sends no port, unlike most other factories.
     */
    public static Intent generateIntentForPhoneVerificationCode(Context context, Long requestId,
                                                                String countryCode, String phone, String brand) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_PHONE_VERIFICATION_CODE);
        // Removes one leading "+", so "+44" becomes "44" and "44" is kept; countryCode must not be
        // null or startsWith throws NullPointerException.
        countryCode = countryCode.startsWith("+") ? countryCode.substring(1) : countryCode;
        extras.putString(BUNDLE_COUNTRY_CODE, countryCode);
        extras.putString(BUNDLE_PHONE, phone);
        extras.putString(BUNDLE_BRAND, brand);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Carries only the verify request id and the code entered, with no port, email or token.
     */
    public static Intent generateIntentForPhoneCheckCode(Context context, Long requestId,
                                                         String verifyRequestId, String code) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_PHONE_CHECK_CODE);
        extras.putString(BUNDLE_CODE, code);
        extras.putString(BUNDLE_VERIFY_REQUEST_ID, verifyRequestId);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Redeeming needs the signed-in user's email and auth token together with the code and port.
     */
    public static Intent generateIntentForRedeemCode(Context context,
                                                     Long requestId,
                                                     String email,
                                                     String authToken,
                                                     String code,
                                                     int port) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_REDEEM_CODE);
        extras.putString(BUNDLE_EMAIL, email);
        extras.putString(BUNDLE_AUTH_TOKEN, authToken);
        extras.putString(BUNDLE_CODE, code);
        extras.putInt(BUNDLE_PORT, port);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * The primitive requestId is autoboxed to Long for getExtrasForRequestId. Only the email is
     * added, with no port.
     */
    public static Intent generateIntentForEmailCheck(Context context, long requestId, String email) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_EMAIL_CHECK);
        extras.putString(BUNDLE_EMAIL, email);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * The country code and phone are stored unchanged.
     */
    public static Intent generateIntentForPhoneCheck(Context context, long requestId, String countryCode, String phone, int port) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_PHONE_CHECK);
        extras.putString(BUNDLE_COUNTRY_CODE, countryCode);
        extras.putString(BUNDLE_PHONE, phone);
        extras.putInt(BUNDLE_PORT, port);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * The score and the question and tutor ids are ints, stored next to the email, auth token and
     * port that identify the user.
     */
    public static Intent generateIntentForRateTutor(Context context,
                                                    final long requestId,
                                                    final int port,
                                                    final String email,
                                                    final String authToken,
                                                    final int tutorId,
                                                    final int questionId,
                                                    final int score) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_RATE_TUTOR);
        extras.putString(BUNDLE_EMAIL, email);
        extras.putString(BUNDLE_AUTH_TOKEN, authToken);
        extras.putInt(BUNDLE_PORT, port);

        extras.putInt(BUNDLE_SCORE, score);
        extras.putInt(BUNDLE_QUESTION_ID, questionId);
        extras.putInt(BUNDLE_TUTOR_ID, tutorId);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Same user fields as generateIntentForRateTutor, plus the question id only.
     */
    public static Intent generateIntentForFinishQuestion(Context context,
                                                         final long requestId, final int port, final String email, final String authToken,
                                                         final int questionId) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_FINISH_QUESTION);
        extras.putString(BUNDLE_EMAIL, email);
        extras.putString(BUNDLE_AUTH_TOKEN, authToken);
        extras.putInt(BUNDLE_PORT, port);
        extras.putInt(BUNDLE_QUESTION_ID, questionId);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Only the image's file path goes into the extras, not its contents; the subject id is a
     * String here, while question ids elsewhere are ints.
     */
    public static Intent generateIntentForSubmitQuestion(Context context, final long requestId,
                                                         final String email, final String authToken, final int port,
                                                         final String subjectId, final String filepath, final String description) {
        Intent intent = new Intent(context, ActivateIntentService.class);
        Bundle extras = getExtrasForRequestId(requestId);
        extras.putInt(BUNDLE_ACTION, ACTION_SUBMIT_QUESTION);
        extras.putString(BUNDLE_EMAIL, email);
        extras.putString(BUNDLE_AUTH_TOKEN, authToken);
        extras.putInt(BUNDLE_PORT, port);
        extras.putString(BUNDLE_SUBJECT_ID, subjectId);
        extras.putString(BUNDLE_IMAGE_PATH, filepath);
        extras.putString(BUNDLE_DESCRIPTION, description);
        intent.putExtras(extras);
        return intent;
    }

    public ActivateIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int action = determineAction(intent);
        // The complete extras, including the request id and action code, are what each APIUtil
        // method receives.
        Bundle bundle = intent.getExtras();
        L.D(TAG, String.format("onHandleIntent() action[%d]", action));
        ContentResolver cr = getContentResolver();
        try {
            // Intents are handled one at a time on the worker thread, so these calls never overlap
            // within this service.
            switch (action) {
                // Reached when BUNDLE_ACTION is absent; nothing is written to the request's row.
                case ACTION_UNDEFINED:
                    L.D(TAG, "action is undefined");
                    break;
                case ACTION_LOGIN_BY_EMAIL:
                    APIUtil.doLoginByEmail(cr, bundle);
                    break;
                case ACTION_LOGIN_BY_FACEBOOK:
                    APIUtil.doLoginByFacebook(cr, bundle);
                    break;
                case ACTION_HEALTH_CHECK:
                    APIUtil.doHealthCheck(cr, bundle);
                    break;
                case ACTION_PHONE_VERIFICATION_CODE:
                    APIUtil.doPhoneVerificationCode(cr, bundle);
                    break;
                case ACTION_PHONE_CHECK_CODE:
                    APIUtil.doPhoneCheckCode(cr, bundle);
                    break;
                case ACTION_EMAIL_CHECK:
                    APIUtil.doEmailCheck(cr, bundle);
                    break;
                case ACTION_REGISTER:
                    APIUtil.doRegister(cr, bundle);
                    break;
                case ACTION_REGISTER_PHONE:
                    APIUtil.doRegisterPhone(cr, bundle);
                    break;
                case ACTION_LOGIN_BY_PHONE:
                    APIUtil.doLoginByPhone(cr, bundle);
                    break;
                case ACTION_PHONE_CHECK:
                    APIUtil.doPhoneCheck(cr, bundle);
                    break;
                case ACTION_REDEEM_CODE:
                    APIUtil.doRedeemCode(cr, bundle);
                    break;
                case ACTION_RATE_TUTOR:
                    APIUtil.doRateTutor(cr, bundle);
                    break;
                case ACTION_FINISH_QUESTION:
                    APIUtil.doFinishQuestion(cr, bundle);
                    break;
                case ACTION_SUBMIT_QUESTION:
                    APIUtil.doSubmitQuestion(cr, bundle);
                    break;
                // An int with no matching case is only logged; the row is not updated either.
                default:
                    L.D(TAG, String.format("unknown action[%s]", action));
            }
        } catch (IOException e) {
            // Only IOException is caught; any other exception thrown by an APIUtil call leaves
            // onHandleIntent uncaught.
            e.printStackTrace();
            Long requestId = extractRequestIdFromIntent(bundle);
            // requestId is a Long and REQUEST_ID_UNDEFINED a long, so it is unboxed and compared
            // by value; without a request id in the extras no row is updated.
            if (requestId != REQUEST_ID_UNDEFINED) {
                // No result is stored, and the error column gets the exception's message.
                updateUri(cr, requestId, "ERROR", null, e.getMessage());
                APIUtil.LogRequest("onHandleIntent", requestId, "ERROR");
            }
        }
    }

    @Action
    private int determineAction(Intent intent) {
        // Gives ACTION_UNDEFINED (-1) when the extra is missing.
        int action = intent.getIntExtra(BUNDLE_ACTION, ACTION_UNDEFINED);
        return action;
    }

}
