// Stand-in for Fresco's SimpleDraweeView (Fresco ships as an AAR with native code): a plain
// ImageView whose setImageURI also loads http(s) images, off the main thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    private Uri mUri;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(final Uri uri) {
        mUri = uri;
        if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            super.setImageURI(uri);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try (InputStream in = new URL(uri.toString()).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    // no image: the view stays as it is
                }
                final Bitmap result = bitmap;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // A later setImageURI wins over this one.
                        if (result != null && uri.equals(mUri)) {
                            setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }
}
