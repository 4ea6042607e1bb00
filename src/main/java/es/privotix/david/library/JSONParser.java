/*
 * Sends a form-encoded POST to the given URL and turns the reply body into a JSONObject. The
 * fields are URL-encoded as UTF-8 and joined with '&'. The reply is read from the normal stream on
 * status codes below 400 and from the error stream otherwise, so a JSON body sent with an error
 * status still parses. The connection is disconnected on every path, including failures.
 */
package es.privotix.david.library;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form fields to the game server and parses its JSON reply. A call returns null when the
 * server can't be reached or its reply isn't a JSON object; the callers read null as no connection.
 */
public class JSONParser {

    public JSONParser() {
    }

    public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            for (NameValuePair pair : params) {
                // Example: fields user=a b and tag=x become "user=a+b&tag=x"; a null value is sent
                // as an empty one, as in "tag=".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // getResponseCode sends the request and waits for the status; the error stream can be
            // null when the server sent no body, which ends in null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) return null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder reply = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines, which the JSON parser reads as whitespace.
                reply.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(reply.toString());
        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
