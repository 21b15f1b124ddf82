/*
 * A bottom dialog whose body is a single inflated TextView. obtain builds it, the base class asks
 * getContentView for the body, and the chained setters then change the text, its gravity and
 * whether links in it respond to taps.
 */
package uikit.component.base;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.madv360.madv.R;

/**
 * A bottom dialog whose content is one text.
 */
public class BottomTextDialog extends BaseBottomDialog {

    protected TextView mTvContent;

    protected BottomTextDialog(Context context) {
        super(context);
    }

    public static BottomTextDialog obtain(Context context) {
        return new BottomTextDialog(context);
    }

    @Override
    protected View getContentView() {
        // mTvContent is assigned only here. Every setter below dereferences it, so none of them
        // may run before the base class has called getContentView. The view is inflated with
        // attachToRoot false; the returned view is what the base class places in the container.
        mTvContent = (TextView) LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom_text, mContentViewContainer, false);
        return mTvContent;
    }

    public BottomTextDialog content(int resId) {
        mTvContent.setText(resId);
        return this;
    }

    public BottomTextDialog content(CharSequence text) {
        mTvContent.setText(text);
        return this;
    }

    public BottomTextDialog contentGravity(int gravity) {
        mTvContent.setGravity(gravity);
        return this;
    }

    /**
     * With true, the links (ClickableSpans) in the content react to taps.
     */
    public BottomTextDialog enableContentClickableSpan(boolean enable) {
        // A null movement method turns link handling off again, so spans go back to being plain
        // text.
        mTvContent.setMovementMethod(enable ? LinkMovementMethod.getInstance() : null);
        return this;
    }
}
