/*
 * Shows the server's sample media in a grid. The view is inflated with an empty adapter, then the
 * sample list is fetched from the media manager in a background task and handed to the adapter in
 * the task's callback. Back is taken over only while local-video selecting mode is on; otherwise
 * it is left to the caller.
 */
package module.home.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.madv360.madv.R;
import com.madv360.madv.media.MVMedia;
import com.madv360.madv.media.MVMediaManager;

import java.util.List;

import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.imagepicker.view.SampleMediaItemView;
import module.model.BackgroundTaskHelper;

import uikit.component.BaseFragment;
import uikit.component.EventHelper;
import uikit.component.base.BaseListAdapter;

/**
 * The gallery tab: a grid of the sample media of the server.
 */
public class FragmentGallery extends BaseFragment {

    private SampleAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // The adapter is set on the grid before any data arrives, so the grid starts empty until
        // the callback fills it.
        mAdapter = new SampleAdapter(getActivity());
        ((GridView) view.findViewById(R.id.gv_samples)).setAdapter(mAdapter);
        BackgroundTaskHelper.exec(new BackgroundTaskHelper.Func<List<MVMedia>>() {
            @Override
            public List<MVMedia> run() {
                return MVMediaManager.sharedInstance().getSampleMedias();
            }
        }, new BackgroundTaskHelper.Callback1<List<MVMedia>>() {
            @Override
            public void onCall(List<MVMedia> medias) {
                // mAdapter is read when the callback runs, so the list goes to whichever adapter
                // the fragment holds at that moment.
                mAdapter.setData(medias);
            }
        });
        return view;
    }

    /**
     * In selecting mode back only leaves it, and every tile redraws.
     */
    @Override
    public boolean onBackPressed() {
        if (LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode()) {
            LocalVideoSelectedDataCenter.sharedInstance().setIsSelectingMode(false);
            EventHelper.post(20009);
            // True reports that back was used up by leaving selecting mode.
            return true;
        }
        // False leaves back to the caller's own handling.
        return false;
    }

    private static class SampleAdapter extends BaseListAdapter<MVMedia> {

        SampleAdapter(Context context) {
            super(context);
        }

        /**
         * Each row view is cast to SampleMediaItemView, which binds one sample media.
         */
        @Override
        protected void fillUp(View convertView, int position) {
            ((SampleMediaItemView) convertView).binddata(getItem(position));
        }

        @Override
        protected int getItemLayoutResId(int viewType) {
            // The root of this layout must be a SampleMediaItemView, or the cast in fillUp fails.
            return R.layout.item_sample_media;
        }
    }
}
