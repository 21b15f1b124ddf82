/*
 * Extends the single-text bottom dialog with a layout that holds the main text and a second line.
 * The inherited content setters keep working because the main view is stored in the parent's
 * field. subContent(boolean) shows or removes the second line, and subContent(int) sets its text.
 */
package uikit.component.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.madv360.madv.R;

/**
 * A BottomTextDialog with a second, smaller line under the content, hidden until subContent(true).
 */
public class BottomTextDialogWithSubText extends BottomTextDialog {

    private TextView mTvSubContent;

    public BottomTextDialogWithSubText(Context context) {
        super(context);
    }

    @Override
    protected View getContentView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom_text_sub, mContentViewContainer, false);
        // Filling the inherited mTvContent from this layout lets content, contentGravity and
        // enableContentClickableSpan act on this dialog's main line.
        mTvContent = view.findViewById(R.id.tv_dialog_content);
        mTvSubContent = view.findViewById(R.id.tv_dialog_sub_content);
        return view;
    }

    public BottomTextDialogWithSubText subContent(boolean shown) {
        // GONE rather than INVISIBLE, so a hidden sub line takes no space below the content.
        mTvSubContent.setVisibility(shown ? View.VISIBLE : View.GONE);
        return this;
    }

    public BottomTextDialogWithSubText subContent(int resId) {
        mTvSubContent.setText(resId);
        return this;
    }
}
