/*
 * Loads the subject list for the subject picker. doInBackground posts the email and token given as
 * the first two execute arguments to subjects.json and collects each subject's abbr and id into
 * two parallel lists. onPostExecute hands both lists to
 * SubjectsGridViewActivity.createButtonSubject.
 */
package co.drasalix.snapask.http;

import android.app.Activity;
import android.os.AsyncTask;

import co.drasalix.snapask.L;
import co.drasalix.snapask.activity.SubjectsGridViewActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpSubject extends AsyncTask<String, Void, Integer>{

	private static final String TAG = HttpSubject.class.getSimpleName();

						String strMessage = null;
						/**
						 * Number of subjects on success, -1 on any exception, and null when the
						 * status is not success.
						 */
						Integer key;
						ArrayList<String> subjectAbbr = new ArrayList<String>();
						ArrayList<Integer> subjectId = new ArrayList<Integer>();
						Activity parentAct;
	
	public HttpSubject(Activity parent){
		this.parentAct = parent;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email",params[0]);
			paramsMap.put("auth_token", params[1]);
			
			URL url = APIUtil.buildUrl("subjects.json", null);
			strMessage = NetUtil.httpPost(url, paramsMap);
			L.D(TAG, strMessage);
			if(strMessage != null) {
				JSONObject jsonObject = new JSONObject(strMessage);
				String status = (String) jsonObject.get("status");
				if(status.equals("success")) {
					JSONObject data = (JSONObject) jsonObject.get("data");
					JSONArray subjects = (JSONArray) data.get("subjects");
					int noOfSubject = subjects.length();
					key = noOfSubject;
					for(int q = 0; q < noOfSubject; q++) {
						String subjectName = subjects.getJSONObject(q).getString("abbr");
						int subId = subjects.getJSONObject(q).getInt("id");
						subjectId.add(subId);
						// Both lists grow together, so index i in each refers to the same subject.
						subjectAbbr.add(subjectName);
					}
				}
			}
		}catch(Exception e){
			// Subjects added before the failure stay in the lists.
			key = -1;
		}
		return key;
	}

	/**
	 * noOfItems is not consulted; the lists, which may be empty after a failure, are always passed
	 * on, and parentAct must be a SubjectsGridViewActivity.
	 */
	@Override
	protected void onPostExecute(Integer noOfItems) {
		((SubjectsGridViewActivity)parentAct).createButtonSubject(subjectAbbr, subjectId);
	}
}
