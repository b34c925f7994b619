/*
 * Background task that opens a question room. doInBackground posts two forms in turn, first
 * fetching the question's messages and then the tutor's profile. onPostExecute then starts
 * QuestionRoomActivity with the constructor values plus what was fetched. Fields written on the
 * worker thread are read afterwards on the main thread, which AsyncTask's ordering makes visible.
 */
package co.drasalix.snapask.http;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import co.drasalix.snapask.activity.QuestionRoomActivity;
import co.drasalix.snapask.utils.APIUtil;
import co.drasalix.snapask.utils.NetUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class preMessage extends AsyncTask<Void, Void, String> {
    Context context;
    /**
     * Set from the background result in onPostExecute; doInBackground uses a local variable of the
     * same name instead.
     */
    String messages;
    Boolean isArchive;
    String email;
    String token;
    String username;
    Boolean isStudent;
    Integer questionId;
    String tutorName;
    Integer tutorId;
    Integer id;
    String description;
    String imageOriPath;
    /**
     * schoolName and tutorImg start null and are set only when the tutor-profile response has
     * status "success".
     */
    String schoolName;
    String tutorImg;


    public preMessage(String token, String email, Integer questionId, Integer id, String username,   Integer tutorId, String tutorName, Boolean isArchive, String description, String imageOriPath, Boolean isStudent, Context context ) {
        // The field comes from PrefManager.getRealEmail rather than the email parameter, so both
        // requests send the stored identity.
        this.email = PrefManager.getRealEmail(context);
        this.token = token;
        this.username = username;
        this.questionId = questionId;
        this.id = id;
        this.tutorId = tutorId;
        this.tutorName = tutorName;
        this.isArchive = isArchive;
        this.description = description;
        this.imageOriPath = imageOriPath;
        this.context = context;
        this.isStudent = isStudent;
    }

    @Override
    protected String doInBackground(Void... params) {
        String messages = null;
        HttpURLConnection conn = null;
        HttpURLConnection conn2 = null;
        try

        {
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("email", email);
            paramsMap.put("auth_token", token);
            paramsMap.put("question_id", String.valueOf(questionId));

            URL url = APIUtil.buildUrl("messages.json", null);
            conn = (HttpURLConnection) url.openConnection();
            NetUtil.writeForm(conn, paramsMap);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line of the response is read, so the server's JSON must arrive on a
            // single line.
            messages = reader.readLine();


            JSONObject objReceived = new JSONObject(messages);
            // On "success" the result becomes the JSON text of the "data" object; otherwise it
            // stays the raw response. A missing "status" throws, and the catch below then returns
            // whatever had been assigned.
            if (objReceived.get("status").equals("success")) {

                JSONObject dataReceived = (JSONObject) objReceived.get("data");

                messages = dataReceived.toString();
            }

            reader.close();
            conn.disconnect();

            /* get tutor profile */
            {
                Map<String, String> paramsMap2 = new HashMap<>();
                paramsMap2.put("email", email);
                paramsMap2.put("auth_token", token);
                // String.valueOf on a null Integer gives the text "null", which is sent as the
                // tutor id.
                paramsMap2.put("tutor_id", String.valueOf(tutorId));

                URL url2 = APIUtil.buildUrl("tutor_profile", null);
                conn2 = (HttpURLConnection) url2.openConnection();
                NetUtil.writeForm(conn2, paramsMap2);
                BufferedReader reader2 = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                String messages2 = reader2.readLine();


                JSONObject objReceived2 = new JSONObject(messages2);
                if (objReceived2.get("status").equals("success")) {

                    JSONObject dataReceived2 = (JSONObject) objReceived2.get("data");

                    String schoolnameobject = dataReceived2.getString("school_name");
                    String profilepicobject = dataReceived2.getString("profile_pic_url");
                    schoolName = schoolnameobject;
                    tutorImg = profilepicobject;


                }

                reader2.close();
                conn2.disconnect();

            }

        } catch (Exception e)

        {
            // Because the messages result is assigned before the profile request starts, a failure
            // in the profile step still returns it, with only schoolName and tutorImg left null.
            Log.d("return", "error");

        } finally {
            // Disconnects whichever connections were opened even when an exception skipped the
            // disconnects inside the try.
            if (conn != null) conn.disconnect();
            if (conn2 != null) conn2.disconnect();
        }
        return messages;

    }


    @Override
    protected void onPostExecute(String result) {

        messages = result;
        Log.d("messages1", "" + isArchive);
        Intent i = new Intent(context, QuestionRoomActivity.class);
        Bundle params = new Bundle();

        params.putString(QuestionRoomActivity.BUNDLE_TOKEN, token);
        params.putString(QuestionRoomActivity.BUNDLE_EMAIL, email);
        // questionId, id, tutorId, isArchive and isStudent are unboxed by putInt and putBoolean,
        // so each must be non-null or this throws on the main thread.
        params.putInt(QuestionRoomActivity.BUNDLE_QUESTION_ID, questionId);


        params.putInt(QuestionRoomActivity.BUNDLE_ID, id);
        params.putString(QuestionRoomActivity.BUNDLE_USERNAME, username);

        params.putString(QuestionRoomActivity.BUNDLE_DESCRIPTION, description);
        params.putString(QuestionRoomActivity.BUNDLE_IMAGE_PATH, imageOriPath);
        params.putString(QuestionRoomActivity.BUNDLE_PRE_MESSAGE, messages);

        params.putInt(QuestionRoomActivity.BUNDLE_TUTOR_ID, tutorId);
        Log.d("ansBy2", "" + tutorId);
        params.putString(QuestionRoomActivity.BUNDLE_TUTOR_NAME, tutorName);
        // BUNDLE_STUDENT is always 1, whatever isStudent holds.
        params.putInt(QuestionRoomActivity.BUNDLE_STUDENT, 1);
        params.putBoolean(QuestionRoomActivity.BUNDLE_IS_ARCHIVE, isArchive);
        params.putBoolean(QuestionRoomActivity.BUNDLE_IS_STUDENT, isStudent);

        params.putString(QuestionRoomActivity.BUNDLE_SCHOOL_NAME, schoolName);
        params.putString(QuestionRoomActivity.BUNDLE_TUTOR_IMAGE, tutorImg);

        i.putExtras(params);
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, and the context here may be of any type.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);


    }


}
