package module.protocol;

import foundation.network.wrapper.HttpApi;

/**
 * Request: serial, type (1 privacy policy, 2 user agreement, 3 revoke).
 */
public class AgreePrivacyApi extends HttpApi {

    public AgreePrivacyApi() {
        apiURI = "api/privacy/agree";
    }
}
