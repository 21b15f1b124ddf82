/*
 * Wraps a title-less Dialog that shows a layout with one text line, used as a modal loading
 * indicator; the text defaults to the loading string and can be changed while shown.
 * LoadingDialogProxy builds and shows one in a single step, and the static dismiss accepts null.
 */
package uikit.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.madv360.madv.R;

/**
 * A small modal dialog with a spinner and a text.
 */
public class MyProgressDialog {

    public Dialog mDialog;
    private TextView mTvText;

    public MyProgressDialog(Context context) {
        this(context, context.getString(R.string.dialog_loading));
    }

    public MyProgressDialog(Context context, String text) {
        mDialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        mTvText = view.findViewById(R.id.tv_dialog_text);
        mTvText.setText(text);
        mDialog.setContentView(view);
        // A transparent window background leaves only the inflated layout's own shape visible.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void setDialogText(String text) {
        mTvText.setText(text);
    }

    public void setCancelable(boolean cancelable) {
        mDialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
    }

    public static void dismiss(MyProgressDialog dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a loading dialog as soon as it is made; dismiss() closes it.
     */
    public static class LoadingDialogProxy {

        private MyProgressDialog mProgressDialog;

        public LoadingDialogProxy(Context context, boolean cancelable) {
            mProgressDialog = new MyProgressDialog(context);
            // Set before show, so a non-cancelable dialog can't be closed by the back key right
            // after it appears.
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.show();
        }

        public void dismiss() {
            mProgressDialog.dismiss();
        }
    }
}
