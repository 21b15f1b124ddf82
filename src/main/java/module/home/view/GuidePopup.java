/*
 * Builds a popup that shows a centred hint text on the primary colour, and a tap on the text
 * dismisses it. show places the popup centred above the anchor, then writes false to
 * isFirstGuidePopup in the "guide" preferences on every call.
 */
package module.home.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.madv360.madv.R;

import uikit.component.SPHelper;

/**
 * The first-run hint that points at the camera button. It is shown once: show clears the flag.
 */
public class GuidePopup extends PopupWindow {

    private Context mContext;

    public GuidePopup(Context context, int width, int height) {
        super(width, height);
        mContext = context;
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setText(R.string.guide_popup_hint);
        tv.setTextColor(0xFFFFFFFF);
        // getColor with a theme argument needs API level 23 or higher.
        tv.setBackgroundColor(context.getResources().getColor(R.color.color_primary, null));
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setContentView(tv);
        setOutsideTouchable(true);
    }

    /**
     * Shows the hint centred above the anchor.
     */
    public void show(View anchor) {
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // getWidth and getHeight are the sizes given to the constructor; an anchor at x 100 and
        // width 200 with a popup 120 wide gives x = 100 + 40 = 140, and an anchor top of 500 with
        // a popup 80 high gives y = 420.
        int x = location[0] + (anchor.getWidth() - getWidth()) / 2;
        int y = location[1] - getHeight();
        showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        // The flag is written after showAtLocation, each time show is called.
        SPHelper.obtain(mContext, "guide").setBoolean("isFirstGuidePopup", false);
    }
}
