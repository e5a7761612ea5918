/*
 * Measures a TextureView to the largest size with a chosen width-to-height ratio that fits the
 * space its parent offers; with no ratio set, or either side zero, it takes the offered size
 * unchanged.
 */
package pe.garravan.iqtimekeeperbranch.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/*** A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Zero is allowed and turns the ratio off; requestLayout makes the new ratio apply on the next
     * measure pass.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: ratio 4:3 offered 1080x1920 gives 1920*4/3 = 2560, which exceeds 1080, so
            // the width is kept and the height becomes 1080*3/4 = 810; integer division rounds
            // down.
            if (width < height * mRatioWidth / mRatioHeight) {
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

}
