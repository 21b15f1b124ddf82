package foundation.fds;

/**
 * Outcome of a blocking request: ok when the server answered and did what was asked.
 */
public class HttpResult {

    private final boolean mOk;

    public HttpResult(boolean ok) {
        mOk = ok;
    }

    public boolean isOk() {
        return mOk;
    }
}
