/*
 * A bottom-anchored Dialog base: the constructor inflates a frame with a title, a content
 * container and two buttons, then asks the subclass for its content view. The chained setters
 * change texts, listeners, visibility and whether each button closes the dialog; a button click
 * dismisses first, when allowed, then runs the caller's listener.
 */
package uikit.component.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.madv360.madv.R;

/**
 * A dialog at the bottom of the screen: a title, the content that the subclass gives, and a cancel
 * and an ok button. The builder methods return the dialog so calls can be chained.
 */
public abstract class BaseBottomDialog extends Dialog {

    protected Context mContext;
    protected TextView mTvTitle;
    protected FrameLayout mContentViewContainer;
    protected TextView mTvOk;
    protected TextView mTvCancel;

    private View.OnClickListener mOkListener;
    private View.OnClickListener mCancelListener;
    /**
     * False keeps the dialog open after an ok click, leaving the listener to close it.
     */
    private boolean mDismissOnOkClick = true;
    private boolean mDismissOnCancelClick = true;

    public BaseBottomDialog(Context context) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_bottom, null);
        mTvTitle = root.findViewById(R.id.tv_dialog_title);
        mContentViewContainer = root.findViewById(R.id.fl_dialog_content);
        mTvOk = root.findViewById(R.id.tv_dialog_ok);
        mTvCancel = root.findViewById(R.id.tv_dialog_cancel);
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the listener lets the listener open another dialog without
                // this one still on screen.
                if (mDismissOnOkClick) {
                    dismiss();
                }
                if (mOkListener != null) {
                    mOkListener.onClick(v);
                }
            }
        });
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDismissOnCancelClick) {
                    dismiss();
                }
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                }
            }
        });
        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Bottom gravity with a match-parent width and a wrap-content height makes a full-width
        // sheet along the screen's bottom edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // This runs inside the base constructor, before a subclass's field initializers and
        // constructor body, so getContentView can't rely on fields the subclass sets there. A null
        // return leaves the container empty.
        View content = getContentView();
        if (content != null) {
            mContentViewContainer.addView(content);
        }
    }

    /**
     * Called from the constructor, once the title, container and buttons exist.
     */
    protected abstract View getContentView();

    public BaseBottomDialog title(int resId) {
        mTvTitle.setText(resId);
        return this;
    }

    public BaseBottomDialog showTitle(boolean show) {
        mTvTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseBottomDialog positive(int resId) {
        mTvOk.setText(resId);
        return this;
    }

    public BaseBottomDialog negative(int resId) {
        mTvCancel.setText(resId);
        return this;
    }

    public BaseBottomDialog positive(View.OnClickListener l) {
        mOkListener = l;
        return this;
    }

    public BaseBottomDialog negative(View.OnClickListener l) {
        mCancelListener = l;
        return this;
    }

    public BaseBottomDialog positive(int resId, View.OnClickListener l) {
        // Sets the text, then the listener, by chaining the two single setters.
        return positive(resId).positive(l);
    }

    public BaseBottomDialog negative(int resId, View.OnClickListener l) {
        return negative(resId).negative(l);
    }

    /**
     * Takes a View visibility constant, such as View.GONE to leave only the ok button.
     */
    public BaseBottomDialog negativeVisibility(int visibility) {
        mTvCancel.setVisibility(visibility);
        return this;
    }

    public BaseBottomDialog cancelAble(boolean cancelable) {
        // Dialog.setCancelable, so false also stops the back key from closing the dialog.
        setCancelable(cancelable);
        return this;
    }

    public BaseBottomDialog dismissOnOkClick(boolean dismiss) {
        mDismissOnOkClick = dismiss;
        return this;
    }

    public BaseBottomDialog dismissOnCancelClick(boolean dismiss) {
        mDismissOnCancelClick = dismiss;
        return this;
    }

    public BaseBottomDialog positiveTextColorStateList(int colorRes) {
        // Reads a color state list resource, so the text color can follow states such as enabled
        // or pressed.
        mTvOk.setTextColor(mContext.getResources().getColorStateList(colorRes, mContext.getTheme()));
        return this;
    }

    public static boolean isDialogShowing(BaseBottomDialog dialog) {
        // A dialog that was never made counts as not showing.
        return dialog != null && dialog.isShowing();
    }
}
