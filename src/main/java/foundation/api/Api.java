package foundation.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import foundation.fds.HttpResult;
import foundation.helper.SystemInfo;

import module.protocol.AgreePrivacyApi;
import module.protocol.UploadReportApi;

import org.json.JSONException;

public class Api {

    private static final Api INSTANCE = new Api();

    private Api() {
    }

    public static Api getInstance() {
        return INSTANCE;
    }

    /**
     * Records a consent of this phone on the server: 1 privacy policy, 2 user agreement, 3 revokes
     * both. Blocking, so it must not run on the main thread. Not ok when the server can't be
     * reached or refuses it.
     */
    public HttpResult agreePrivacy(int type) {
        AgreePrivacyApi api = new AgreePrivacyApi();
        try {
            api.request.put("serial", SystemInfo.getPhoneSerialID());
            api.request.put("type", type);
        } catch (JSONException e) {
            return new HttpResult(false);
        }
        return new HttpResult(api.execute());
    }

    /**
     * Sends the phone's and its GPU's facts to the server in the background.
     */
    public void uploadGPUDiagnoseInfo(Context context, boolean glAutoFixNotStarted) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        UploadReportApi api = new UploadReportApi();
        try {
            api.request.put("serial", SystemInfo.getPhoneSerialID());
            api.request.put("manufacturer", Build.MANUFACTURER);
            api.request.put("brand", Build.BRAND);
            api.request.put("model", Build.MODEL);
            api.request.put("hardware", Build.HARDWARE);
            api.request.put("sdk_int", Build.VERSION.SDK_INT);
            api.request.put("gl_es_version", am.getDeviceConfigurationInfo().getGlEsVersion());
            api.request.put("gl_auto_fix_started", !glAutoFixNotStarted);
        } catch (JSONException e) {
            return;
        }
        api.send(null);
    }
}
