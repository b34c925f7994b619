package co.drasalix.snapask.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import co.drasalix.snapask.tutorJava.fragment.TutorMainSlidingSOSTabFragment;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the open questions a tutor can rescue with their pictures and fills the SOS tab. Each row
 * string has the shape {"status":"success","data":{...}}, as the archive rows. A failed request
 * fills the tab with no rows, so it shows its empty text.
 */
public class HttpTutorQuestionList extends AsyncTask<Void, Void, Void> {
	private String email;
	private String token;
	private Fragment targetFragment;
	private String[] topic = new String[0];
	private String[] question = new String[0];
	private Bitmap[] pictures = new Bitmap[0];
	private ArrayList<String> objectBlock = new ArrayList<String>();

	public HttpTutorQuestionList(String email, String token, Fragment targetFragment) {
		this.email = email;
		this.token = token;
		this.targetFragment = targetFragment;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", email);
			paramsMap.put("auth_token", token);
			JSONObject jsonObject = new JSONObject(NetUtil.httpPost(APIUtil.buildUrl("questions.json", null), paramsMap));
			if (jsonObject.getString("status").equals("success")) {
				JSONArray questions = jsonObject.getJSONObject("data").getJSONArray("questions");
				int n = questions.length();
				String[] topic = new String[n];
				String[] question = new String[n];
				Bitmap[] pictures = new Bitmap[n];
				ArrayList<String> objectBlock = new ArrayList<String>();
				for (int q = 0; q < n; q++) {
					JSONObject object = questions.getJSONObject(q);
					JSONObject item = new JSONObject();
					item.put("status", "success");
					item.put("data", object);
					objectBlock.add(item.toString());
					question[q] = object.getString("description");
					// A missing subject arrives as JSON null.
					topic[q] = object.isNull("subject") ? "No Subject" : object.getJSONObject("subject").getString("description");
					pictures[q] = downloadImage(APIUtil.getBaseUrl() + object.getString("picture_url"));
				}
				// Set together only when every row is read, so the arrays always match in length.
				this.topic = topic;
				this.question = question;
				this.pictures = pictures;
				this.objectBlock = objectBlock;
			}
		} catch (Exception e) {
			Log.d("HttpTutorQuestionList", e.toString());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// getActivity() is null once the fragment is detached. The results are then dropped.
		if (targetFragment.getActivity() != null) {
			((TutorMainSlidingSOSTabFragment) targetFragment).setQuestionList(objectBlock);
			((TutorMainSlidingSOSTabFragment) targetFragment).questionLoading(topic, question, pictures);
		}
	}

	/**
	 * The list needs a bitmap on every row, so a picture that does not load shows blank.
	 */
	private Bitmap downloadImage(String url) {
		Bitmap bitmap = null;
		try {
			InputStream stream = new URL(url).openStream();
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {
			Log.d("HttpTutorQuestionList", e.toString());
		}
		if (bitmap == null) {
			return Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
		}
		// Every image is scaled and cropped to 500x500 for the list, as the archive's are.
		return ThumbnailUtils.extractThumbnail(bitmap, 500, 500);
	}
}
