package module.protocol;

import foundation.network.wrapper.HttpApi;

/**
 * Request: app_version, serial, firm_version, firm_serial, remoter_version, single. Reply: rval and,
 * for each part whose version was sent, soft_version_info, firm_version_info, remoter_version_info.
 */
public class VersioncheckApi extends HttpApi {

    public VersioncheckApi() {
        apiURI = "api/version/check";
    }
}
