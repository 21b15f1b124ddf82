package module.home.udisk.dl;

/**
 * Called on the copying thread.
 */
public interface OTGDListener {

    void onDownloadSizeChanged(long total, long current);

    void onError(String err);
}
