package android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.weldanex.ObjectManager;

import syrinor.java.Invoker;

public class ImageView2 extends ImageView {
    /**
     * Used to call private ImageView methods on this view.
     */
    private ObjectManager om = new ObjectManager(this);

    public ImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView2(Context context) {
        this(context, null);
    }

    public ImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int getDrawableHeight() {
        return (Integer) getValue("mDrawableHeight");
    }

    private int getDrawableWidth() {
        return (Integer) getValue("mDrawableWidth");
    }

    // Reads a private field of ImageView by reflection.
    @SuppressWarnings("unchecked")
    private <T> T getValue(String fieldName) {
        try {
            // fieldName must name a private ImageView field. An access failure is rethrown as
            // IllegalArgumentException.
            return (T) ObjectManager.getField(ImageView.class, fieldName).get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    protected void setDrawableWidth(int w) {
        setValue("mDrawableWidth", w);
    }

    protected void setDrawableHeight(int h) {
        setValue("mDrawableHeight", h);
    }

    // Writes a private field of ImageView by reflection.
    private void setValue(String fieldName, Object value) {
        try {
            ObjectManager.getField(ImageView.class, fieldName).set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Wrapping the bitmap with this context's resources gives the drawable the screen density.
        setImageDrawable(new BitmapDrawable(getContext().getResources(), bm));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // A stateful drawable can change its intrinsic size when selection changes. Re-read the
        // size and relayout if it differs.
        resizeFromDrawable();
    }

    protected void updateDrawable(Drawable d) {
        if (getDrawable() != null && getDrawable() != d) {
            // Detaches the old drawable so it no longer invalidates this view.
            getDrawable().setCallback(null);
            unscheduleDrawable(getDrawable());
        }

        super.setImageDrawable(d);

        if (d != null) {
            d.setCallback(this);
            if (d.isStateful()) {
                d.setState(getDrawableState());
            }
            // Keeps the level that ImageView stored for its drawable.
            d.setLevel((Integer) getValue("mLevel"));
            // Stores the intrinsic size in ImageView's private fields, which onMeasure reads.
            setDrawableWidth(d.getIntrinsicWidth());
            setDrawableHeight(d.getIntrinsicHeight());
            // Runs ImageView's private steps so the colour filter and the draw matrix match the
            // new drawable.
            om.invoke(ImageView.class, "applyColorFilter");
            om.invoke(ImageView.class, "configureBounds");
        }
    }

    protected void resizeFromDrawable() {
        Drawable d = getDrawable();
        if (d != null) {
            int w = getDrawableWidth();
            int h = getDrawableHeight();
            int neww = d.getIntrinsicWidth();
            // A negative intrinsic size means the drawable has none, so the stored size is kept.
            if (neww < 0)
                neww = w;
            int newh = d.getIntrinsicHeight();
            if (newh < 0)
                newh = h;

            if (neww != w || newh != h) {
                setDrawableWidth(neww);
                setDrawableHeight(newh);
                requestLayout();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired aspect ratio of the view's contents (not including padding)
        float desiredAspect = 0.0f;

        // We are allowed to change the view's width
        boolean resizeWidth = false;

        // We are allowed to change the view's height
        boolean resizeHeight = false;

        // Refreshes the cached drawable size before every measure.
        updateDrawable(getDrawable());

        int w;
        int h;
        if (getDrawable() == null) {
            // If no drawable, its intrinsic size is 0.
            setDrawableWidth(-1);
            setDrawableHeight(-1);
            w = h = 0;
        } else {
            w = getDrawableWidth();
            h = getDrawableHeight();
            // Clamped to at least 1 so the aspect ratio below never divides by zero.
            if (w <= 0)
                w = 1;
            if (h <= 0)
                h = 1;

            // We are supposed to adjust view bounds to match the aspect
            // ratio of our drawable. See if that is possible.
            if ((Boolean) getValue("mAdjustViewBounds")) {
                int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
                int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);

                // A dimension may be resized only when its spec is not EXACTLY.
                resizeWidth = widthSpecMode != View.MeasureSpec.EXACTLY;
                resizeHeight = heightSpecMode != View.MeasureSpec.EXACTLY;

                // For example, a 200 x 100 drawable gives 2.0.
                desiredAspect = (float) w / (float) h;
            }
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int widthSize;
        int heightSize;

        if (resizeWidth || resizeHeight) {
            /*
             * If we get here, it means we want to resize to match the
             * drawables aspect ratio, and we have the freedom to change at
             * least one dimension.
             */

            // Get the max possible width given our constraints
            widthSize = (Integer) om.invoke(ImageView.class, "resolveAdjustedSize", w + pleft + pright, getValue("mMaxWidth"), widthMeasureSpec);
            // Get the max possible height given our constraints
            heightSize = (Integer) om.invoke(ImageView.class, "resolveAdjustedSize", h + ptop + pbottom, getValue("mMaxHeight"), heightMeasureSpec);

            if (desiredAspect != 0.0f) {
                // See what our actual aspect ratio is
                float actualAspect = (float) (widthSize - pleft - pright) / (heightSize - ptop - pbottom);

                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {

                    boolean done = false;

                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        // For example, aspect 2.0 with content height 100 and padding 10 on each
                        // side gives 220. It is accepted only if no wider than widthSize.
                        int newWidth = (int) (desiredAspect * (heightSize - ptop - pbottom)) + pleft + pright;
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }

                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        // Same rule for height: the view never grows beyond the resolved size.
                        int newHeight = (int) ((widthSize - pleft - pright) / desiredAspect) + ptop + pbottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        } else {
            /*
             * We are either don't want to preserve the drawables aspect
             * ratio, or we are not allowed to change view dimensions. Just
             * measure in the normal way.
             */
            w += pleft + pright;
            h += ptop + pbottom;

            // Padding is included before the suggested minimum is applied.
            w = getSuggestedWidth(w);
            h = getSuggestedHeight(h);

            // resolveSize keeps the result within the measure spec.
            widthSize = resolveSize(w, widthMeasureSpec);
            heightSize = resolveSize(h, heightMeasureSpec);
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable d = getDrawable();
        if (d != null && d.isStateful())
            d.setState(getDrawableState());
    }

    protected int getSuggestedHeight(int h) {
        return Math.max(h, getSuggestedMinimumHeight());
    }

    protected int getSuggestedWidth(int w) {
        return Math.max(w, getSuggestedMinimumWidth());
    }
}
