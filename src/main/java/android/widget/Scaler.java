/*
 * Scales a view's padding, minimum size, layout params and child views by a horizontal and a
 * vertical factor. A factor is set by a parent through setScale; while it stays at 1, it comes
 * from the last measured size divided by the unscaled minimum size. Nothing scales unless the
 * scaleable attribute is true. Subclasses apply padding through onPadding. onScale pushes the
 * current factors to the layout params, the children and the padding. The owning view must route
 * its measure passes, padding and background changes through this class.
 */
package android.widget;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.weldanex.R;

import syrinor.android.ViewManager;

public abstract class Scaler extends ViewManager {

    /**
     * A factor set by a parent wins. Only a factor of 1 is replaced by distance over space, so a
     * minimum of 200 and a measured 300 give 1.5. A zero on either side leaves the factor at 1.
     */
    private static float computeScale(final float scale, final int space, final float distance) {
        return scale == 1f && distance > 0 && space > 0 ? distance / space : scale;
    }

    /**
     * WRAP_CONTENT yields 0, which onMeasure treats as no measurement.
     */
    public static int getSize(final int defaultSize, final int spec) {
        return defaultSize == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : View.MeasureSpec.getSize(spec);
    }

    private Drawable mBackground;
    /**
     * mHeight and mWidth hold the last non-zero measured sizes and stay 0 until onMeasure supplies
     * one.
     */
    private int mHeight;
    private int mMaxHeight;
    private int mMaxWidth;
    private int mMinHeight;
    private int mMinWidth;
    private int mPaddingBottom;
    private int mPaddingLeft;
    private int mPaddingRight;
    private int mPaddingTop;
    private int mWidth;

    /**
     * When false, every factor reads as 1 and setScale is ignored.
     */
    private boolean scaleable;
    /**
     * Factors pushed by a parent; 1 means unset.
     */
    private float fScaleX = 1f;
    private float fScaleY = 1f;
    private Interfaces.IScaleableView mView;

    public Scaler(final Interfaces.IScaleableView view) {
        super((View) view);
        mView = view;
    }

    public int getMaximumHeight() {
        return mMaxHeight;
    }

    public int getMaximumWidth() {
        return mMaxWidth;
    }

    /**
     * When the scale comes from measurement, the result equals the measured height: minimum 200,
     * height 300, factor 1.5, result 300.
     */
    public int getMinimumHeight() {
        return getScaledY(getRawMinimumHeight());
    }

    public int getMinimumWidth() {
        return getScaledX(getRawMinimumWidth());
    }

    /**
     * A ColorDrawable never reaches mBackground, so only other drawables can raise this minimum.
     */
    private int getRawMinimumHeight() {
        return Math.max(mBackground == null ? 0 : mBackground.getMinimumHeight(), mMinHeight);
    }

    private int getRawMinimumWidth() {
        return Math.max(mBackground == null ? 0 : mBackground.getMinimumWidth(), mMinWidth);
    }

    private float getRawScaleX() {
        return computeScale(fScaleX, getRawMinimumWidth(), mWidth);
    }

    private float getRawScaleY() {
        return computeScale(fScaleY, getRawMinimumHeight(), mHeight);
    }

    public int getScaledX(final float x) {
        return (int) (getScaleX() * x);
    }

    public int getScaledY(final float y) {
        return (int) (getScaleY() * y);
    }

    /**
     * If the horizontal factor is still 1, the vertical one is used, so a view measured on one
     * axis scales uniformly. getScaleY mirrors this.
     */
    private float getScaleX() {
        float fScale;
        if (!scaleable) {
            fScale = 1f;
        } else {
            fScale = getRawScaleX();
            if (fScale == 1f) {
                fScale = getRawScaleY();
            }
        }
        return fScale;
    }

    private float getScaleY() {
        float fScale;
        if (!scaleable) {
            fScale = 1f;
        } else {
            fScale = getRawScaleY();
            if (fScale == 1f) {
                fScale = getRawScaleX();
            }
        }
        return fScale;
    }

    /**
     * Scaleable layout params get the factors directly. A view with its own scaler gets them
     * through setScale, which cascades further down. Anything else, including null, is ignored.
     */
    public void scale(final Object view) {
        if (view instanceof Interfaces.Scaleable) {
            final Interfaces.Scaleable resize = (Interfaces.Scaleable) view;
            resize.setScale(getScaleX(), getScaleY());
        } else if (view instanceof Interfaces.IScaleableView) {
            final Interfaces.IScaleableView resize = (Interfaces.IScaleableView) view;
            resize.getScaler().setScale(getScaleX(), getScaleY());
        }
    }

    public void setAttrs(final AttributeSet attrs, final int defStyle) {
        final TypedArray a =
                obtainStyledAttributes(attrs, R.styleable.Scaleable, defStyle, 0);
        // Defaults to false, so views without the attribute never scale.
        scaleable = a.getBoolean(R.styleable.Scaleable_scaleable, false);
        a.recycle();

        setMaximumHeight(getDimensionPixelSize(attrs, android.R.attr.maxHeight, defStyle, 0));
        setMaximumWidth(getDimensionPixelSize(attrs, android.R.attr.maxWidth, defStyle, 0));
        setMinimumHeight(getDimensionPixelSize(attrs, android.R.attr.minHeight, defStyle, 0));
        setMinimumWidth(getDimensionPixelSize(attrs, android.R.attr.minWidth, defStyle, 0));

        // The general padding value is the fallback for each side that lacks its own attribute.
        final int defPadding =
                getDimensionPixelSize(attrs, android.R.attr.padding, defStyle, 0);

        final int bottom =
                getDimensionPixelSize(attrs, android.R.attr.paddingBottom, defStyle, defPadding);
        final int left =
                getDimensionPixelSize(attrs, android.R.attr.paddingLeft, defStyle, defPadding);
        final int right =
                getDimensionPixelSize(attrs, android.R.attr.paddingRight, defStyle, defPadding);
        final int top =
                getDimensionPixelSize(attrs, android.R.attr.paddingTop, defStyle, defPadding);

        setPadding(left, top, right, bottom);
    }

    public void setBackground(final Drawable background) {
        // A color background leaves the stored background and the scale unchanged.
        if (!(background instanceof ColorDrawable)) {
            mBackground = background;
            onScale();
        }
    }

    public void setMaximumHeight(final int height) {
        mMaxHeight = height;
    }

    public void setMaximumWidth(final int width) {
        mMaxWidth = width;
    }

    /**
     * Only stores the value. It takes effect at the next onScale or measure.
     */
    public void setMinimumHeight(final int height) {
        mMinHeight = height;
    }

    public void setMinimumWidth(final int width) {
        mMinWidth = width;
    }

    abstract protected void onPadding(int left, int top, int right, int bottom);

    /**
     * Keeping the unscaled padding lets every rescale derive fresh scaled values from it.
     */
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;

        onPadding();
    }

    public void setScale(final float sx, final float sy) {
        // When not scaleable, factors from the parent are dropped, and nothing below this view is
        // rescaled by the call.
        if (scaleable) {
            log(getClass(), "setScale. scaleX: %f, scaleY: %f", sx, sy);
            fScaleX = sx;
            fScaleY = sy;
            onScale();
        }
    }

    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final ViewGroup.LayoutParams params = mView.getLayoutParams();
        final int width = getSize(params.width, widthMeasureSpec);
        final int height = getSize(params.height, heightMeasureSpec);

        // A zero size never replaces a stored size. Rescaling runs only when a stored size
        // actually changes, so repeated measure passes do no extra work.
        final boolean widthChanged = width != 0 && mWidth != width;
        final boolean heightChanged = height != 0 && mHeight != height;
        if (widthChanged) {
            mWidth = width;
        }
        if (heightChanged) {
            mHeight = height;
        }
        if (widthChanged || heightChanged) {
            onScale();
        }
    }

    /**
     * Converts the stored unscaled padding with the current factors and hands the result to the
     * subclass.
     */
    private void onPadding() {
        onPadding(getScaledX(mPaddingLeft), getScaledY(mPaddingTop), getScaledX(mPaddingRight), getScaledY(mPaddingBottom));
    }

    protected void onScale() {
        // The owner's layout params are rescaled first. Before the view is attached they may be
        // null, which scale ignores.
        scale(mView.getLayoutParams());
        if (mView instanceof ViewGroup) {
            final ViewGroup view = (ViewGroup) mView;
            final int count = view.getChildCount();
            // Each child is passed as a view, so only children that have their own scaler react.
            for (int i = 0; i < count; i++) {
                scale(view.getChildAt(i));
            }
        }
        onPadding();
    }

}
