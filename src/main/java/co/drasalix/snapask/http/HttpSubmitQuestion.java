/*
 * Uploads a new question in the background and hands the outcome to CameraActivity on the UI
 * thread. doInBackground builds a multipart form with the login fields, subject, description and
 * JPEG file, and returns the raw response body, or null on any exception. onPostExecute opens the
 * question's channel only when the JSON reply's status is "success". Every other outcome closes
 * CameraActivity's static waiting dialog and shows an error toast.
 */
package co.drasalix.snapask.http;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import co.drasalix.snapask.activity.CameraActivity;
import co.drasalix.snapask.utils.APIUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;

/**
 * Posts a question (params: subject id, description, picture path) to questions/add_new.json as
 * multipart, then has CameraActivity wait in the question's room. On failure the waiting dialog
 * closes with the server's message.
 */
public class HttpSubmitQuestion extends AsyncTask<String, Void, String> {
	Activity activity;
	String token;
	String email;
	String description;

	public HttpSubmitQuestion(Activity activity, String token, String email, Integer id, String username) {
		this.activity = activity;
		this.token = token;
		this.email = email;
	}

	@Override
	protected String doInBackground(String... params) {
		// params must hold the subject id, the description and the picture file path, in that
		// order. The description is kept in a field because onPostExecute passes it on.
		description = params[1];
		try {
			File imageFile = new File(params[2]);
			ContentType contentType = ContentType.create("text/plain", "UTF-8");
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// Each text part is sent as UTF-8 plain text, and the picture is sent as image/jpeg
			// under its file name.
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			builder.addTextBody("email", email, contentType);
			builder.addTextBody("auth_token", token, contentType);
			builder.addTextBody("subject_id", params[0], contentType);
			builder.addTextBody("description", description, contentType);
			builder.addPart("picture", new FileBody(imageFile, ContentType.create("image/jpeg"), imageFile.getName()));
			HttpPost httpPost = new HttpPost(APIUtil.buildUrl("questions/add_new.json", null).toString());
			httpPost.setEntity(builder.build());
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpPost);
			// The body is returned whatever the HTTP status code; only the JSON content decides
			// success below.
			return EntityUtils.toString(httpResponse.getEntity(), "utf-8");
		} catch (Exception e) {
			Log.e("HttpSubmitQuestion", "Exception: " + e.toString());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String message) {
		Log.d("HttpSubmitQuestion", "response: " + message);
		String error = "Submit failed";
		try {
			// A null message from a failed request makes parsing throw, and the catch below leads
			// to the default "Submit failed" toast.
			JSONObject jsonObject = new JSONObject(message);
			if ("success".equals(jsonObject.getString("status"))) {
				JSONObject data = jsonObject.getJSONObject("data");
				((CameraActivity) activity).openChannel(data.getInt("id"), description, data.getString("picture_url"));
				return;
			}
			// A reply that is not a success shows its "response" text, or the default text when
			// that key is missing.
			error = jsonObject.optString("response", error);
		} catch (Exception e) {
			Log.e("HttpSubmitQuestion", "Exception: " + e.toString());
		}
		if (CameraActivity.waitingDialog != null) CameraActivity.waitingDialog.dismiss();
		Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
	}
}
