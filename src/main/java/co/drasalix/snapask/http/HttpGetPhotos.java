/*
 * Downloads one image per archive row and hands the bitmaps, with the row texts, to
 * MainSlidingArchiveTabFragment.archiveLoading. doInBackground fetches each URL in order through
 * getHttpConnection and downloadImage, which shrinks the result to a 500 by 500 thumbnail.
 * onPostExecute delivers the array only while the fragment is still attached to an activity.
 */
package co.drasalix.snapask.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import co.drasalix.snapask.fragment.MainSlidingArchiveTabFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetPhotos extends AsyncTask<String, Void, Bitmap[]> {
	Fragment targetFragment;
	String[] topic;
	String[] time;
	String[] question;
	Integer imageID;
	String[] label;
		
	public HttpGetPhotos(Fragment targetFragment, String[] topic, String[] time, String[] question, String[] label) {
		this.targetFragment = targetFragment;
		this.topic = topic;
		this.time = time;
		this.question = question;
		this.label = label;
	}

	@Override
	protected Bitmap[] doInBackground(String... files) {
		// The result is sized from time, so callers must pass no more URLs than there are rows;
		// index keeps each bitmap at its row's position.
		Bitmap[] map = new Bitmap[time.length];
		Integer index = 0;
		for(String url : files) {
			map[index] = downloadImage(url);
			index++;
		}
		return map;
	}

	@Override
    protected void onPostExecute(Bitmap[] pictures) {
		// A detached fragment has no activity, and the results are dropped.
		if(targetFragment.getActivity() != null){
			Log.d("Robin", "targetFragment.getView().getContext()=" + targetFragment.getActivity());
			((MainSlidingArchiveTabFragment)targetFragment).archiveLoading(topic, question, pictures, label);		
		}
    }

	private Bitmap downloadImage(String url) {
		Bitmap bitmap = null;
		BitmapFactory.Options bmOptions;
		bmOptions = new BitmapFactory.Options();
		// inSampleSize 1 decodes at full size; the thumbnail step does the shrinking.
		bmOptions.inSampleSize = 1;
		try {
			Log.d("URL", url);
			InputStream stream = getHttpConnection(url);
			bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
			if (stream != null)
				stream.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// extractThumbnail scales and center-crops the image to 500 by 500.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 500, 500);
		return bitmap;
	}

	private InputStream getHttpConnection(String urlString) throws IOException {
		InputStream stream = null;
		URL url = new URL(urlString);
		URLConnection connection = url.openConnection();
		try {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			// Any response other than 200 leaves the stream null and disconnects.
			if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
				stream = httpConnection.getInputStream();
			else
				httpConnection.disconnect();
		} catch (Exception ex) {
			// Connection errors are printed and also yield a null stream.
			ex.printStackTrace();
		}
		return stream;
	}

}
