/*
 * A RelativeLayout whose padding, minimum size, own layout params and children are sized through a
 * Scaler. Children are handed to the scaler as they are added, so they pick up its current
 * factors. Each measure pass first lets the scaler update its factors from the measured size.
 * Padding and background calls are routed through the scaler, so padding is always applied in
 * scaled pixels. Children carry the nested LayoutParams, which recompute their size and margins
 * from unscaled values on every scale. The group can also show a single child through
 * setDisplayedChild.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableViewGroup extends RelativeLayout implements ContextMenu.ContextMenuInfo, Interfaces.IScaleableView {
    public ScaleableViewGroup(final Context context) {
        this(context, null);
    }

    public ScaleableViewGroup(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleableViewGroup(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Reads the scaleable flag, the minimum and maximum sizes and the padding from XML.
        // getScaler creates the scaler if the super constructor has not already done so.
        getScaler().setAttrs(attrs, defStyle);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        // Scaling the child before it is attached gives it the group's current factors. A child
        // that is neither Scaleable nor an IScaleableView is left unchanged.
        vm.scale(child);
        super.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(final View child, final int index, final ViewGroup.LayoutParams params, final boolean avoidLayout) {
        // The same step for children added during layout, which do not pass through addView.
        vm.scale(child);
        return super.addViewInLayout(child, index, params, avoidLayout);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return this;
    }

    public int getDisplayedChild() {
        return iDisplayed;
    }

    @Override
    public Scaler getScaler() {
        if (vm == null) {
            // Created lazily because the View constructor can call setBackground before this
            // constructor body runs. vm has no field initializer, so a scaler made at that point
            // is kept.
            vm = new Scaler(this) {
                @Override
                protected void onPadding(final int left, final int top, final int right, final int bottom) {
                    // Calls RelativeLayout directly, since this class's own setPadding would pass
                    // the values back to the scaler and loop.
                    ScaleableViewGroup.super.setPadding(left, top, right, bottom);
                }

            };
        }
        return vm;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return vm.getMinimumHeight();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return vm.getMinimumWidth();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The scaler records the measured size and may rescale the params and children before
        // RelativeLayout measures with them.
        vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Left empty so the framework never recomputes padding from its own stored values. Padding
     * changes only through the scaler's onPadding.
     */
    @Override
    protected void recomputePadding() {
        // suppress
    }

    @Override
    public void setBackground(final Drawable background) {
        getScaler().setBackground(background);
        super.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(final Drawable background) {
        getScaler().setBackground(background);
        super.setBackgroundDrawable(background);
    }

    /**
     * Only the child at index stays VISIBLE, and the rest become GONE and take no space. index
     * must be from 0 to getChildCount() - 1, because getChildAt returns null otherwise.
     */
    public void setDisplayedChild(final int index) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setVisibility(GONE);
        }
        getChildAt(index).setVisibility(VISIBLE);
        // Focus may still sit on a child that is now hidden, so focus is requested again.
        if (getFocusedChild() != null) {
            requestFocus(FOCUS_FORWARD);
        }
        iDisplayed = index;
    }

    @Override
    public void setMinimumHeight(final int minHeight) {
        // The value is stored unscaled in the scaler and used through getSuggestedMinimumHeight.
        // No rescale is triggered here.
        vm.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinimumWidth(final int minWidth) {
        vm.setMinimumWidth(minWidth);
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        getScaler().setPadding(left, top, right, bottom);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
        // Only the nested LayoutParams pass this check. Other params are converted through
        // generateLayoutParams when a child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected ScaleableViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ScaleableViewGroup.LayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public ScaleableViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return new ScaleableViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ScaleableViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        // RelativeLayout params are copied along with their rules and margins. Any other params
        // keep only width and height, so their margins start at 0.
        if (p instanceof RelativeLayout.LayoutParams) {
            return new ScaleableViewGroup.LayoutParams((RelativeLayout.LayoutParams) p);
        }
        return new ScaleableViewGroup.LayoutParams(p);
    }

    private int iDisplayed = 0;

    public Scaler vm;

    /**
     * Keeps the size and margins read at construction and rewrites the live values from them on
     * each setScale, so repeated scaling never compounds.
     */
    public static class LayoutParams extends RelativeLayout.LayoutParams implements Interfaces.Scaleable {
        public int deflm = 0, deftm = 0, defrm = 0, defbm = 0;

        private int defWidth, defHeight;

        public LayoutParams(final Context context, final AttributeSet attrs) {
            super(context, attrs);
            defWidth = width;
            defHeight = height;
            deflm = leftMargin;
            deftm = topMargin;
            defrm = rightMargin;
            defbm = bottomMargin;
        }

        public LayoutParams(final ViewGroup.LayoutParams params) {
            super(params);
            defWidth = params.width;
            defHeight = params.height;
        }

        public LayoutParams(final RelativeLayout.LayoutParams params) {
            super(params);
            defWidth = width;
            defHeight = height;
            deflm = leftMargin;
            deftm = topMargin;
            defrm = rightMargin;
            defbm = bottomMargin;
        }

        @Override
        public void setScale(final float sx, final float sy) {
            // Only positive sizes are scaled, so MATCH_PARENT and WRAP_CONTENT survive. For
            // example, defWidth 100 at sx 1.5 gives width 150.
            if (defWidth > 0) {
                width = (int) (defWidth * sx);
            }
            if (defHeight > 0) {
                height = (int) (defHeight * sy);
            }
            // Margins are always scaled and truncated, so deflm 5 at sx 1.5 gives 7.
            leftMargin = (int) (deflm * sx);
            topMargin = (int) (deftm * sy);
            rightMargin = (int) (defrm * sx);
            bottomMargin = (int) (defbm * sy);
        }
    }
}
