package module.model;

import android.content.Context;

import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import module.protocol.VERSION_INFO;
import module.protocol.VersioncheckApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the latest app, firmware and remoter versions. The fields hold the last
 * reply: rval 0 when the server answered, and an info only for the parts that were asked.
 */
public class VersionCheckModel {

    public int rval = -1;

    public VERSION_INFO soft_version_info;

    public VERSION_INFO firm_version_info;

    public VERSION_INFO remoter_version_info;

    public VersionCheckModel(Context context) {
    }

    /**
     * An empty version leaves that part out of the reply. The response is called on the main
     * thread once the fields are filled.
     */
    public void getVersion(final HttpApiResponse response, String app, String serial, String firm,
                           String firmSerial, String remoter, boolean single) {
        final VersioncheckApi api = new VersioncheckApi();
        try {
            api.request.put("app_version", app);
            api.request.put("serial", serial);
            api.request.put("firm_version", firm);
            api.request.put("firm_serial", firmSerial);
            api.request.put("remoter_version", remoter);
            api.request.put("single", single);
        } catch (JSONException e) {
            // put fails only on non-finite numbers
        }
        api.send(new HttpApiResponse() {
            @Override
            public void OnHttpResponse(HttpApi httpApi) {
                JSONObject reply = api.reply;
                rval = reply != null ? reply.optInt("rval", -1) : -1;
                soft_version_info = versionInfo(reply, "soft_version_info");
                firm_version_info = versionInfo(reply, "firm_version_info");
                remoter_version_info = versionInfo(reply, "remoter_version_info");
                response.OnHttpResponse(api);
            }
        });
    }

    private static VERSION_INFO versionInfo(JSONObject reply, String key) {
        JSONObject json = reply != null ? reply.optJSONObject(key) : null;
        if (json == null) {
            return null;
        }
        VERSION_INFO info = new VERSION_INFO();
        info.fromJson(json);
        return info;
    }
}
