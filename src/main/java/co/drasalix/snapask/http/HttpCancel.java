/*
 * Asks the server to cancel a question. doInBackground posts the given email and token, with
 * params[0] as question_id, to questions/cancel.json and returns the first line of the reply;
 * onPostExecute only logs it. Unlike the sibling tasks, the email passed in is used as given.
 */
package co.drasalix.snapask.http;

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

public class HttpCancel extends AsyncTask<String, Void, String>{
	String email;
	String token;
	
	public HttpCancel(String email, String token) {
		this.email = email;
		this.token = token;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String strMessage = null;
		HttpURLConnection conn = null;
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email",email);
			paramsMap.put("auth_token", token);
			// The caller must pass the question id as the first execute argument.
			paramsMap.put("question_id", params[0]);
			
			URL url = APIUtil.buildUrl("questions/cancel.json", null);
			Log.d("HttpCancel", "Url: " + url.toString());
			conn = (HttpURLConnection) url.openConnection();
			NetUtil.writeForm(conn, paramsMap);
			BufferedReader ois = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			strMessage = ois.readLine();
			if(strMessage != null) {
				JSONObject jsonObject = new JSONObject(strMessage);
				String status = (String) jsonObject.get("status");
				if(status.equals("success")) {
					JSONObject data = (JSONObject) jsonObject.get("data");
					// A reply without data.subjects throws here, but strMessage is already set, so
					// the raw reply is still returned after logging.
					JSONArray subjects = (JSONArray) data.get("subjects");
				}	
			}
			ois.close();
			conn.disconnect();
		} catch(Exception e) { 
			e.printStackTrace();
			Log.e("HttpCancel", "Exception: " + e.toString());
		} finally {
			if(conn != null) conn.disconnect();
		}
		// null when the request failed before a line was read.
		return strMessage;
	}

	@Override
	protected void onPostExecute(String message) {
		if(message != null)
			Log.d("HttpCancel", "Cancel - " + message);
	}
}
