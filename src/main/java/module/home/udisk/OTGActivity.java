package module.home.udisk;

import android.os.Bundle;
import android.widget.ListView;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMediaManager;

import module.home.adapter.OTGAdapter;

import uikit.component.BaseActivity;

/**
 * The OTG screen: the photos and videos of the attached USB disk, each to copy to the phone or
 * delete.
 */
public class OTGActivity extends BaseActivity {

    private OTGAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otg);
        mAdapter = new OTGAdapter(this);
        mAdapter.setData(OTGHelper.getInstance().getMedias());
        ((ListView) getViewById(R.id.lv_otg)).setAdapter(mAdapter);
    }

    /**
     * While a copy runs, back asks to cancel it instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (!mAdapter.stopDownload()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter added itself to the shared manager.
        MVMediaManager.sharedInstance().removeMediaDownloadStatusListener(mAdapter);
    }
}
