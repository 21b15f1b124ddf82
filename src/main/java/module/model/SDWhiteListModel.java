package module.model;

import android.content.Context;

import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.util.ArrayList;

import module.protocol.SDCARDINFO;
import module.protocol.SDWhiteListApi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the SD-card white list when the server has one newer than the phone's.
 */
public class SDWhiteListModel {

    /**
     * The whole list from the last reply, or null when the server sent none (nothing newer, or no
     * answer).
     */
    public ArrayList<SDCARDINFO> mResult;

    public SDWhiteListModel(Context context) {
    }

    public void getSDWhiteList(final HttpApiResponse response, long updateTime) {
        final SDWhiteListApi api = new SDWhiteListApi();
        try {
            api.request.put("update_time", updateTime);
        } catch (JSONException e) {
            // put fails only on non-finite numbers
        }
        api.send(new HttpApiResponse() {
            @Override
            public void OnHttpResponse(HttpApi httpApi) {
                mResult = null;
                JSONArray list = api.reply != null && api.reply.optInt("rval", -1) == 0
                        ? api.reply.optJSONArray("list") : null;
                if (list != null) {
                    mResult = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        SDCARDINFO info = new SDCARDINFO();
                        info.fromJson(list.optJSONObject(i));
                        mResult.add(info);
                    }
                }
                response.OnHttpResponse(api);
            }
        });
    }
}
