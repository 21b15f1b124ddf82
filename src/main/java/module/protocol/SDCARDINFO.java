/*
 * One entry of the SD-card white list, filled from a JSON object by fromJson; a missing key leaves
 * an empty string, or 0 for update_time.
 */
package module.protocol;

import org.json.JSONObject;

public class SDCARDINFO {

    public String sd_name;

    public String sd_mid;

    public String sd_oid;

    public String sd_pnm;

    public long update_time;

    public void fromJson(JSONObject jsonObject) {
        sd_name = jsonObject.optString("sd_name");
        sd_mid = jsonObject.optString("sd_mid");
        sd_oid = jsonObject.optString("sd_oid");
        sd_pnm = jsonObject.optString("sd_pnm");
        update_time = jsonObject.optLong("update_time");
    }
}
