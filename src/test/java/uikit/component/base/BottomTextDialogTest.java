package uikit.component.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.madv360.madv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomTextDialogTest {

    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    // Whether the dialog was still showing each time its ok listener ran.
    private final List<Boolean> mShowingInListener = new ArrayList<>();

    private BottomTextDialog showDialog() {
        final BottomTextDialog dialog = BottomTextDialog.obtain(mActivity);
        dialog.content("text").positive(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowingInListener.add(dialog.isShowing());
            }
        }).show();
        return dialog;
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okDismissesThenCallsListenerUnlessToldToStayOpen() {
        BottomTextDialog byDefault = showDialog();
        tap(byDefault.mTvOk);
        assertFalse(byDefault.isShowing());

        BottomTextDialog stays = showDialog();
        stays.dismissOnOkClick(false);
        tap(stays.mTvOk);
        assertTrue(stays.isShowing());

        assertEquals(List.of(false, true), mShowingInListener);
    }

    @Test
    public void disabledOkLooksGreyAndIgnoresTaps() {
        BottomTextDialog dialog = showDialog();
        dialog.positiveTextColorStateList(R.color.selector_color_primary_nd);
        dialog.mTvOk.setEnabled(false);
        assertEquals(mActivity.getColor(R.color.color_primary_disabled), dialog.mTvOk.getCurrentTextColor());
        tap(dialog.mTvOk);
        assertTrue(dialog.isShowing());
        assertTrue(mShowingInListener.isEmpty());

        dialog.mTvOk.setEnabled(true);
        tap(dialog.mTvOk);
        assertFalse(dialog.isShowing());
        assertEquals(List.of(false), mShowingInListener);
    }
}
