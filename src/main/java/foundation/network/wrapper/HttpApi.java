package foundation.network.wrapper;

import com.madv360.madv.R;

import bootstrap.appContainer.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import module.model.BackgroundTaskHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the protocol classes: one request to the server. The request is posted as JSON to the
 * server's base URL (R.string.server_base_url) followed by apiURI, and the JSON reply is kept in
 * reply. A reply with "rval" 0 means the server did what was asked.
 */
public class HttpApi {

    /**
     * Path below the server's base URL, set by each protocol class that the server answers.
     */
    public String apiURI;

    public JSONObject request = new JSONObject();

    /**
     * Null until a reply came, and when none could be read.
     */
    public JSONObject reply;

    /**
     * Blocking: must not run on the main thread. Returns true when the server answered with rval 0.
     */
    public boolean execute() {
        reply = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(App.getContext().getString(R.string.server_base_url) + apiURI);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                reply = new JSONObject(bytes.toString("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            reply = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return reply != null && reply.optInt("rval", -1) == 0;
    }

    /**
     * Sends the request off the main thread, then hands this api to the response (if any) on the
     * main thread, whether or not the server answered.
     */
    public void send(final HttpApiResponse response) {
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<Boolean>() {
            @Override
            public Boolean run() {
                return execute();
            }
        }, new BackgroundTaskHelper.Callback1<Boolean>() {
            @Override
            public void onCall(Boolean ok) {
                if (response != null) {
                    response.OnHttpResponse(HttpApi.this);
                }
            }
        });
    }
}
