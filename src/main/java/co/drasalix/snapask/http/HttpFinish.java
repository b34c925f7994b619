/*
 * Marks a question as finished. doInBackground posts the stored email, the token and params[0] as
 * question_id to questions/finish.json, and onPostExecute logs whatever first line came back.
 */
package co.drasalix.snapask.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpFinish extends AsyncTask<String, Void, String> {
	String email;
	String token;
	Activity activity;

	public HttpFinish(String email, String token, Activity activity){
		// The email argument is ignored; the email comes from PrefManager using the activity's
		// application context, so activity must not be null.
		this.email = PrefManager.getRealEmail(activity.getApplicationContext());
		this.token = token;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(String... params) {
		String strMessage = null;
		HttpURLConnection conn = null;
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", email);
			paramsMap.put("auth_token", token);
			// The question id comes from the first execute argument.
			paramsMap.put("question_id", params[0]);

			URL url = APIUtil.buildUrl("questions/finish.json", null);
			Log.d("url", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			NetUtil.writeForm(conn, paramsMap);
			BufferedReader ois = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first line is read, and it is returned even if the later JSON parsing
			// fails, since those errors are only printed.
			strMessage = ois.readLine();
			if(strMessage != null) {
				JSONObject jsonObject = new JSONObject(strMessage);
				String status = (String) jsonObject.get("status");
				if(status.equals("success")) {
					JSONObject data = (JSONObject) jsonObject.get("data");
					JSONArray subjects = (JSONArray) data.get("subjects");
				}
			}
			ois.close();
			conn.disconnect();
		} catch(Exception e) { 
			e.printStackTrace();
		} finally {
			if(conn != null) conn.disconnect();
		}
		// null when connecting or reading failed.
		return strMessage;
	}

	@Override
	protected void onPostExecute(String message) {
		if(message != null)
			Log.d("Cancel", message);
	}
}
