/*
 * Fetches the user's archived questions and turns them, plus an optional active question, into
 * parallel row arrays for the archive tab. doInBackground posts the stored email and token to
 * questions/archive.json and returns the reply's data object as a string, or null. onPostExecute
 * puts the active question in row 0 when its reply succeeded, and the archived ones after it. It
 * gives each row a label and passes the per-row JSON to
 * MainSlidingArchiveTabFragment.setArchiveList. It then starts HttpGetPhotos to fetch the row
 * images in the same order.
 */
package co.drasalix.snapask.http;

import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;

import co.drasalix.snapask.fragment.MainSlidingArchiveTabFragment;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpArchiveList extends AsyncTask<String, Void, String>{
	private String email = null;
	private String token = null;
	private String activeBlock;
	/**
	 * One JSON string per row, each shaped like an active.json reply with status success and a
	 * data object.
	 */
	private ArrayList<String> objectBlock;
	private Fragment targetFragment;

	
	public HttpArchiveList(){}
	
	public HttpArchiveList(String emailReceived, String tokenReceived, Fragment targetFragment){
		this.email = PrefManager.getRealEmail(targetFragment.getContext());
		this.token = tokenReceived;
		this.activeBlock = null;
		this.targetFragment = targetFragment;
	}
	
	/**
	 * activeBlock is the raw active.json response text; as in the other constructor, the email
	 * argument is ignored in favour of PrefManager.
	 */
	public HttpArchiveList(String emailReceived, String tokenReceived, String activeBlock, Fragment targetFragment){
		this.email = PrefManager.getRealEmail(targetFragment.getContext());
		this.token = tokenReceived;
		this.targetFragment = targetFragment;
		this.activeBlock = activeBlock;
	}
	
	@Override
	protected String doInBackground(String... params) {
		String key = null;
		HttpURLConnection conn = null;
		try{
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("email", email);
			paramsMap.put("auth_token", token);
			URL url = APIUtil.buildUrl("questions/archive.json", null);
			Log.d("archiveURL", url.toString());
			conn = (HttpURLConnection) url.openConnection();
			NetUtil.writeForm(conn, paramsMap);
			BufferedReader ois = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// Only the first line of the body is read, so the JSON reply must arrive on one line.
			String strMessage = ois.readLine();
			if(strMessage != null) {
				JSONObject jsonObject = new JSONObject(strMessage);
				String status = (String) jsonObject.get("status");
				if(status.equals("success")) {
					JSONObject data = (JSONObject) jsonObject.get("data");
					key = data.toString();
				}
			}
			ois.close();
			conn.disconnect();

		}catch(Exception e){
			// Any failure, including a null URL from buildUrl, yields null, and onPostExecute then
			// does nothing.
			key = null;
		}finally{
			if(conn != null) conn.disconnect();
		}
		return key;
	}

	@Override
	protected void onPostExecute(String result) {
		if(result != null) {
			try{
				Log.d("result", result);
				JSONObject resultObj = new JSONObject(result);
				JSONArray objectArray =  (JSONArray) resultObj.get("questions");
				Integer noOfItem = objectArray.length();
				// An active block whose status is not success holds no question, so it takes no row.
				if (activeBlock != null && !"success".equals(new JSONObject(activeBlock).opt("status"))) {
					activeBlock = null;
				}
				if (activeBlock != null) {
					noOfItem++;
				}
				String[] topic = new String[noOfItem];
				String[] time = new String[noOfItem];
				String[] question = new String[noOfItem];
				String[] titleImagePath = new String[noOfItem];
				String[] label = new String[noOfItem];	
				objectBlock = new ArrayList<String>();
				for (int q = 0 ; q < noOfItem ; q++ ) {
					JSONObject object;
					if (q == 0 && activeBlock != null) {
						Log.d("HttpArchiveList", activeBlock);
						JSONObject objReceived = new JSONObject(activeBlock);
						
						if (objReceived.get("status").equals("success")) {
							object = (JSONObject) objReceived.get("data");
						}
						else {
							object = null;
						}
						
						objectBlock.add(activeBlock);
						
						Log.d("archive 0.0", object.toString());
						// get throws JSONException when id is missing, which aborts building the
						// whole list.
						object.get("id");
						question[q] =new String(object.getString("description"));
						time[q] = new String(object.getString("created_at"));
						titleImagePath[q] = new String( APIUtil.getBaseUrl() + object.getString("picture_url"));
						
						// A JSON null subject prints as "null", so it shows as No Subject.
						if(object.get("subject").toString().equals("null"))
							topic[q] = "No Subject";
						else{
							JSONObject subject = (JSONObject) object.get("subject");
							topic[q] = subject.getString("description");
						}
						String tutorId = "" + object.get("answer_tutor_id");
						// PENDING means no tutor has answered yet and OPEN means one has; archived
						// rows are always DONE.
						if(tutorId.equals("null")) {
							label[q] = "PENDING";	
						}else{
							label[q] = "OPEN";	
						}
					} else {
						if (activeBlock != null) {
							// Rows are shifted by one when row 0 is the active question: with
							// three archived questions, noOfItem is 4 and row 2 reads
							// questions[1].
							object =  (JSONObject) objectArray.get(q-1);
						} else {
							object =  (JSONObject) objectArray.get(q);
						}
						JSONObject archiveItem = new JSONObject();
						archiveItem.put("status", "success");
						archiveItem.put("data", object);
						
						objectBlock.add(archiveItem.toString());
						
						object.get("id");
						question[q] =new String(object.getString("description"));
						label[q] = "DONE";
						time[q] = new String(object.getString("created_at"));
						titleImagePath[q] = new String( APIUtil.getBaseUrl() + object.getString("picture_url"));
						
						if(object.get("subject").toString().equals("null"))
							topic[q] = "No Subject";
						else{
							JSONObject subject = (JSONObject) object.get("subject");
							topic[q] = subject.getString("description");
						}
					}
				}
				// The flag tells the fragment whether row 0 is the active question.
				if (activeBlock != null) {
					((MainSlidingArchiveTabFragment) targetFragment).setArchiveList(objectBlock, true);
				} else {
					((MainSlidingArchiveTabFragment) targetFragment).setArchiveList(objectBlock, false);
				}
				// titleImagePath is in row order, so each downloaded bitmap lines up with the
				// topic, question and label arrays.
				HttpGetPhotos getPhoto = new HttpGetPhotos(targetFragment, topic, time, question, label);
				// On API 11 and above the task runs on the thread pool executor rather than the
				// default of execute.
				if (Build.VERSION.SDK_INT >= 11) 
					getPhoto.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, titleImagePath);
				else 
					getPhoto.execute(titleImagePath);	
			}catch(JSONException e){
				e.printStackTrace();
				Log.d("HttpArchiveListJSON", "Exception");
			}
		}
	}
}
