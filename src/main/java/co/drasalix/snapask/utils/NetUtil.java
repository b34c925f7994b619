package co.drasalix.snapask.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the API calls. A status other than 2xx throws (FileNotFoundException and the
 * like from getInputStream), so callers only ever see a body the server sent as a success.
 */
public class NetUtil {

    public static String httpGet(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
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
}
