/*
 * Holds, in one shared instance, whether the gallery is in selecting mode and which media are
 * picked. Checks, adds and removes all match media by isEqualRemoteMedia rather than by equals,
 * and turning selecting mode off empties the list.
 */
package module.imagepicker.utils;

import com.madv360.madv.media.MVMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * The selecting mode of the gallery and the media selected in it.
 */
public class LocalVideoSelectedDataCenter {

    /**
     * Created with the class, so sharedInstance never returns null.
     */
    private static final LocalVideoSelectedDataCenter INSTANCE = new LocalVideoSelectedDataCenter();

    private boolean mIsSelectingMode;
    private final List<MVMedia> mSelectedMedias = new ArrayList<MVMedia>();

    public static LocalVideoSelectedDataCenter sharedInstance() {
        return INSTANCE;
    }

    public boolean getIsSelectingMode() {
        return mIsSelectingMode;
    }

    /**
     * Leaving selecting mode drops the selection.
     */
    public void setIsSelectingMode(boolean isSelectingMode) {
        mIsSelectingMode = isSelectingMode;
        if (!isSelectingMode) {
            mSelectedMedias.clear();
        }
    }

    public boolean isMediaSelected(MVMedia media) {
        for (MVMedia selected : mSelectedMedias) {
            if (selected.isEqualRemoteMedia(media)) {
                return true;
            }
        }
        return false;
    }

    public void addMedia(MVMedia media) {
        // A media that already matches one in the list is not added a second time.
        if (!isMediaSelected(media)) {
            mSelectedMedias.add(media);
        }
    }

    public void removeMedia(MVMedia media) {
        // Walks backwards so removing index i does not shift an unvisited element into i, and
        // every match is removed, not just the first.
        for (int i = mSelectedMedias.size() - 1; i >= 0; i--) {
            if (mSelectedMedias.get(i).isEqualRemoteMedia(media)) {
                mSelectedMedias.remove(i);
            }
        }
    }
}
