/*
 * Polls the server's active-question endpoint until a tutor takes the question, then closes the
 * camera screen and hands off to preMessage. doInBackground posts the stored email and token and,
 * on success, copies the description, picture URL, tutor id and tutor name into fields.
 * onPostExecute reads tutorIdStr and either starts a fresh HttpActive with the same arguments or
 * opens the conversation. The chain stops when a tutor id arrives or when tutorIdStr is left null,
 * which is logged as a cancelled question.
 */
package co.drasalix.snapask.http;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.drasalix.snapask.activity.CameraActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpActive extends AsyncTask<Void, Void, String> {
	String strMessage = null;
	Activity parentAct;
	String token;
	String email;
	String username;
	String description;
	Integer questionId;
	String imagePath;
	String tutorIdStr;
	String tutorNameStr;
	Integer id;
	Context context;
	
	/**
	 * The email argument is not stored; the email is always read from PrefManager for the given
	 * context.
	 */
	public HttpActive(Activity parentAct, String token, String email, Integer qid, Integer id, String username, String description, String imagePath, Context context) {
		this.parentAct = parentAct;
		this.token = token;
		this.email = PrefManager.getRealEmail(context);
		this.questionId = qid;
		this.id = id;
		this.username = username;
		this.context = context;
		this.description = description;
		this.imagePath = imagePath;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", email);
			paramsMap.put("auth_token", token);
			URL url = APIUtil.buildUrl("questions/active.json", null);
			if (url != null) {
				Log.d("waitingRequest", url.toString());
			}
			strMessage = NetUtil.httpPost(url, paramsMap);
			
			Log.d("strMessage", strMessage);
			JSONObject objReceived = new JSONObject(strMessage);
			
			// A reply whose status is not success leaves tutorIdStr null, so onPostExecute stops
			// polling.
			if (objReceived.get("status").equals("success")) {
				JSONObject dataReceived = (JSONObject) objReceived.get("data");
				this.description = (String) dataReceived.get("description");
				this.imagePath = (String) dataReceived.get("picture_url");
				// Concatenation turns a JSON null into the string "null", which onPostExecute
				// reads as no tutor yet.
				tutorIdStr = "" + dataReceived.get("answer_tutor_id");
				tutorNameStr =(String) ((JSONObject) dataReceived.get("answered_by")).get("username");
			}
		}catch(Exception e){
			Log.d("return", "error");
			// A failure to reach the server counts as no tutor yet, so the poll goes on.
			if (e instanceof UnknownHostException || e instanceof SocketException || e instanceof SocketTimeoutException) {
				tutorIdStr = "null";
			}
			return "error";
		}
		return strMessage;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d("response", result);
		if(questionId != null){
			try{
				// No tutor yet: poll again, otherwise open the conversation
				if (tutorIdStr.equals("null")) {
					// The new task carries the current description and imagePath, which
					// doInBackground may have replaced from the reply.
					HttpActive checkActive = new HttpActive(parentAct, token, email, questionId, id, username, description, imagePath, context);
					checkActive.execute();
				}
				else {
					((CameraActivity) parentAct).finish();
					// parentAct must be a CameraActivity, and tutorIdStr must hold a numeric id
					// for parseInt.
					preMessage preload = new preMessage(token, email, questionId, id, username, Integer.parseInt(tutorIdStr), tutorNameStr, false, description, imagePath, true, context);
					preload.execute();
				}
			}catch(NullPointerException ne){
				Log.e("Message", "Question is cancelled");
			}
		}
	}
}
