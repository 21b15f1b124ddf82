/*
 * One version entry from the version check reply; fromJson reads each key with opt getters, so
 * missing keys give empty strings and a version_code of 0.
 */
package module.protocol;

import org.json.JSONObject;

public class VERSION_INFO {

    public String version_name;

    public int version_code;

    public String download_url;

    /**
     * The release notes.
     */
    public String content;

    public void fromJson(JSONObject jsonObject) {
        version_name = jsonObject.optString("version_name");
        version_code = jsonObject.optInt("version_code");
        download_url = jsonObject.optString("download_url");
        content = jsonObject.optString("content");
    }
}
