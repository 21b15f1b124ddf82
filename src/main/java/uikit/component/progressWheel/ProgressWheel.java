/*
 * Draws a round progress indicator: a translucent dark disc, a white arc swept by the progress
 * value, and a centred label. Setting either the progress or the text only stores the value and
 * invalidates the view; onDraw does all the work from the current size and padding.
 */
package uikit.component.progressWheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress view: an arc of setProgress degrees (0..360) from the top, clockwise, on a
 * dark disc, with the setText text in its centre.
 */
public class ProgressWheel extends View {

    private int mProgress;
    private String mText = "";
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setColor(0x99000000);
        mBarPaint.setColor(Color.WHITE);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(3 * density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The value is in degrees, not a percentage, and it is not clamped; it goes straight to
     * drawArc as the sweep.
     */
    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, so the 3 dp stroke centred on the oval edge
        // stays inside the padded area instead of being clipped.
        float half = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(mBounds, mCirclePaint);
        // A start of -90 degrees is twelve o'clock, and a positive sweep runs clockwise. For
        // example, progress 90 draws a quarter arc to three o'clock. useCenter false draws only
        // the rim, not a pie slice.
        canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        // ascent is negative and descent positive, so this moves the baseline to centre the glyphs
        // vertically. For example, with ascent -11 and descent 3, y = centerY + 4.
        float y = mBounds.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mText, mBounds.centerX(), y, mTextPaint);
    }
}
