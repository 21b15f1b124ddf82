package module.protocol;

import foundation.network.wrapper.HttpApi;

/**
 * Request: update_time, the newest one the phone holds. Reply: rval, and list (of SDCARDINFO) only
 * when the server has a newer one.
 */
public class SDWhiteListApi extends HttpApi {

    public SDWhiteListApi() {
        apiURI = "api/sd/whitelist";
    }
}
