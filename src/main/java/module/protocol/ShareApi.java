package module.protocol;

import foundation.network.wrapper.HttpApi;

/**
 * Kept for the response dispatch in MainActivity, which tells replies apart by class; nothing
 * sends it yet.
 */
public class ShareApi extends HttpApi {
}
