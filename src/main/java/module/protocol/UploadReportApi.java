/*
 * An HttpApi request bound to the GPU report path.
 */
package module.protocol;

import foundation.network.wrapper.HttpApi;

/**
 * The phone's GPU report.
 */
public class UploadReportApi extends HttpApi {

    public UploadReportApi() {
        apiURI = "api/report/gpu";
    }
}
