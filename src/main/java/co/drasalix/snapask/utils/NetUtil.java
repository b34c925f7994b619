package co.drasalix.snapask.utils;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP GET and POST for the API calls. A status other than 2xx throws (FileNotFoundException and
 * the like from getInputStream), so callers only ever see a body the server sent as a success.
 */
public class NetUtil {

    public static String httpGet(URL url) throws IOException {
        return httpPost(url, null);
    }

    /**
     * POSTs the parameters as a form body, so that passwords and tokens stay out of the URL; with no
     * parameters it is a GET.
     */
    public static String httpPost(URL url, Map<String, String> paramsMap) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (paramsMap != null) writeForm(connection, paramsMap);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Makes the connection a POST of the parameters as an application/x-www-form-urlencoded body.
     */
    public static void writeForm(HttpURLConnection connection, Map<String, String> paramsMap) throws IOException {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entrySet : paramsMap.entrySet()) {
            form.appendQueryParameter(entrySet.getKey(), entrySet.getValue());
        }
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.build().getEncodedQuery().getBytes("UTF-8"));
        out.close();
    }
}
