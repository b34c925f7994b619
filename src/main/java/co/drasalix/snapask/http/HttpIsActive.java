/*
 * Checks for the user's active question, then starts HttpArchiveList, passing along the raw
 * active.json reply when one was received so the list can show it as its first row.
 */
package co.drasalix.snapask.http;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpIsActive extends AsyncTask<Void, Void, String>{
	String email;
	String token;
	Fragment parent;

	public HttpIsActive(String email, String token, Fragment targetFragment) {
		// The email argument is ignored in favour of PrefManager.
		this.email = PrefManager.getRealEmail(targetFragment.getContext());
		this.token = token;
		this.parent = targetFragment;
	}

	@Override
	protected String doInBackground(Void... params) {
		String strMessage = null;
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", email);
			paramsMap.put("auth_token", token);
			URL url = APIUtil.buildUrl("questions/active.json",null);
			Log.d("isActive", url.toString());
			strMessage = NetUtil.httpPost(url, paramsMap);
		}catch(Exception e){
			// On failure the message stays null, and the archive list is built without an active
			// row.
			Log.d("return", "error");
		}
		return strMessage;
	}

	@Override
	protected void onPostExecute(String message) {
			// Whether the reply actually holds a question is decided by HttpArchiveList from its
			// status field.
			if (message != null) {
				HttpArchiveList getArchive = new HttpArchiveList(email, token, message, parent);
				getArchive.execute();
			} else {
				HttpArchiveList getArchive = new HttpArchiveList(email, token, parent);
				getArchive.execute();				
			}
	}
}
