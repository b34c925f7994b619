/*
 * Fetches the user's questions and subject list from the backend and writes them into the app's
 * content provider, one request per intent on the IntentService worker thread. onHandleIntent
 * reads the stored email and auth token, then picks a doGet method by action. Each method posts
 * those two values as parameters, parses the body with Gson as a BaseResponse wrapper, and saves
 * data only when the response reports success. Questions get a status chosen here: archived ones
 * get Finish, and open or active ones depend on whether a tutor has answered. An IOException from
 * any request is printed and the intent ends.
 */
package co.drasalix.snapask.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.drasalix.snapask.L;
import co.drasalix.snapask.http.PrefManager;
import co.drasalix.snapask.model.Subject;
import co.drasalix.snapask.model.api.BaseResponse;
import co.drasalix.snapask.model.api.QuestionList;
import co.drasalix.snapask.model.api.SubjectList;
import co.drasalix.snapask.model.conversation.Question;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.CoreProviderUtil;
import co.drasalix.snapask.utils.GsonUtil;
import co.drasalix.snapask.utils.NetUtil;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class QuestionIntentService extends IntentService{

	private static final String TAG = QuestionIntentService.class.getSimpleName();

	public static final String BUNDLE_QUESTION_ID = "co.drasalix.snapask.service.QuestionIntentService.BUNDLE_QUESTION_ID";
	public static final String BUNDLE_SCORE = "co.drasalix.snapask.service.QuestionIntentService.BUNDLE_SCORE";

	public static final String ACTION_GET_OPEN_QUESTION = "co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_OPEN_QUESTION";
	public static final String ACTION_GET_SUBJECT_LIST = "co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_SUBJECT_LIST";
	public static final String ACTION_GET_ACTIVE = "co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ACTIVE";
	public static final String ACTION_GET_ARCHIVE = "co.drasalix.snapask.service.QuestionIntentService.ACTION_GET_ARCHIVE";

	public static final String ACTION_RATE_TUTOR = "co.drasalix.snapask.service.QuestionIntentService.ACTION_RATE_TUTOR";

	/**
	 * IntentService needs a name for its worker thread; the class's simple name is used.
	 */
	public QuestionIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		L.D(TAG, String.format("onHandleIntent() action[%s]", action));
		Context context = getApplicationContext();
		// Credentials are read from preferences on every intent. A missing auth token stays null
		// and goes into the request parameters as null.
		String email = PrefManager.getEmail(context);
		String authToken = PrefManager.getAppPreference(context).getString("authToken", null);

		try {
			if (action != null) {
				// Unknown actions do nothing.
				switch (action) {
					case ACTION_GET_OPEN_QUESTION: {
						doGetOpenQuestion(email, authToken);
						break;
					}
					case ACTION_GET_SUBJECT_LIST: {
						doGetSubjectList(email, authToken);
						break;
					}
					case ACTION_GET_ACTIVE: {
						doGetActive(email, authToken);
						break;
					}
					case ACTION_GET_ARCHIVE: {
						doGetArchive(email, authToken);
						break;
					}
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Posts to questions.json and saves every returned question. A question with a null answeredBy
	 * is saved as CustomWaitingForTutor, and one with a tutor is saved as Open.
	 */
	private void doGetOpenQuestion(String email, String authToken) throws IOException {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("email", email);
		paramsMap.put("auth_token", authToken);

		URL url = APIUtil.buildUrl("questions.json", null);

		String strMessage = NetUtil.httpPost(url, paramsMap);
		// The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
		// QuestionList inside the BaseResponse instead of a raw map.
		Type container_type = new TypeToken<BaseResponse<QuestionList>>(){}.getType();
		BaseResponse<QuestionList> response = GsonUtil.getInstance().fromJson(strMessage, container_type);
		// A body that parses to null, a response that is not successful, or null data all leave
		// the provider untouched.
		if (response != null && response.isSuccess()) {
			QuestionList questionList = response.getData();
			if (questionList != null) {
				for (Question question : questionList.getQuestions()) {
					String status = question.getAnsweredBy() == null?
							"CustomWaitingForTutor": "Open";
					L.D(TAG, String.format("doGetOpenQuestion() change from '' to [%s]", status));
					CoreProviderUtil.Questions.saveQuestion(getContentResolver(), question, status);
				}
			}
		}
	}

	/**
	 * Same request shape as doGetOpenQuestion but against subjects.json; each subject is saved as
	 * returned, with no status chosen.
	 */
	private void doGetSubjectList(String email, String authToken) throws IOException {

		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("email", email);
		paramsMap.put("auth_token", authToken);

		URL url = APIUtil.buildUrl("subjects.json", null);

		String strMessage = NetUtil.httpPost(url, paramsMap);
		Type container_type = new TypeToken<BaseResponse<SubjectList>>(){}.getType();
		BaseResponse<SubjectList> response = GsonUtil.getInstance().fromJson(strMessage, container_type);
		if (response != null && response.isSuccess()) {
			SubjectList subjectList = response.getData();
			if (subjectList != null) {
				for (Subject subject : subjectList.getSubjects()) {
					CoreProviderUtil.Subjects.saveSubject(getContentResolver(), subject);
				}
			}
		}
	}

	/**
	 * Every question from questions/archive.json is saved as Finish, whatever its answeredBy.
	 */
	private void doGetArchive(String email, String authToken) throws IOException {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("email", email);
		paramsMap.put("auth_token", authToken);

		URL url = APIUtil.buildUrl("questions/archive.json", null);

		String strMessage = NetUtil.httpPost(url, paramsMap);
		Type container_type = new TypeToken<BaseResponse<QuestionList>>(){}.getType();
		BaseResponse<QuestionList> response = GsonUtil.getInstance().fromJson(strMessage, container_type);
		if (response != null && response.isSuccess()) {
			QuestionList questionList = response.getData();
			if (questionList != null) {
				for (Question question : questionList.getQuestions()) {
					L.D(TAG, "doGetArchive() change from '' to FINISH");
					CoreProviderUtil.Questions.saveQuestion(getContentResolver(), question, "Finish");
				}
			}
		}
	}

	/**
	 * questions/active.json returns a single question rather than a list, hence
	 * BaseResponse<Question>. Its status follows the same answeredBy rule as in doGetOpenQuestion.
	 */
	private void doGetActive(String email, String authToken) throws IOException {
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("email", email);
		paramsMap.put("auth_token", authToken);

		URL url = APIUtil.buildUrl("questions/active.json", null);

		String strMessage = NetUtil.httpPost(url, paramsMap);
		Type container_type = new TypeToken<BaseResponse<Question>>(){}.getType();
		BaseResponse<Question> response = GsonUtil.getInstance().fromJson(strMessage, container_type);
		if (response != null && response.isSuccess()) {
			Question question = response.getData();
			if (question != null) {
				String status = question.getAnsweredBy() == null?
						"CustomWaitingForTutor": "Open";
				L.D(TAG, String.format("doGetActive() change from '' to [%s]", status));
				CoreProviderUtil.Questions.saveQuestion(getContentResolver(), question, status);
			}
		}

	}
}
