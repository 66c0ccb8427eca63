/*
 * A FrameLayout that routes padding, background and minimum size through a lazily made Scaler, and
 * hands each child to the Scaler before it is attached. Its own LayoutParams record the size and
 * margins they were created with, so setScale always computes from those originals instead of
 * compounding. The layout-params overrides make sure every child ends up with that LayoutParams
 * type, converting from FrameLayout or plain params. Measuring first notifies the Scaler and then
 * runs FrameLayout's normal measure.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableFrame extends FrameLayout implements Interfaces.IScaleableView {
	protected Scaler vm;
		
	public ScaleableFrame(Context context) {
		this(context, null);
	}

	public ScaleableFrame(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleableFrame(Context context, AttributeSet attrs, int defStyle) {
		// The two-argument super constructor is used, so defStyle reaches only the Scaler.
		super(context, attrs);
		// This getScaler call creates the Scaler. The other overrides read the field directly, so
		// they rely on it already existing.
		getScaler().setAttrs(attrs, defStyle);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Both add paths, addView and addViewInLayout, pass the child to the Scaler before the
		// base class attaches it.
		vm.scale(child);
		super.addView(child, index, params);
	}

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, 
            boolean preventRequestLayout) {
		vm.scale(child);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }
		
	@Override
	protected View findViewWithTagTraversal(Object tag) {
		View v = null;
		for(int i=0,cnt=getChildCount();i<cnt;i++){
			v = getChildAt(i).findViewWithTag(tag);
			if(v!=null)
				break;
		}
		return v;
	}
	
	@Override
	public Scaler getScaler() {
	    if (vm == null) {
			vm = new Scaler(this){
				@Override
				protected void onPadding(int left, int top, int right, int bottom) {
					ScaleableFrame.super.setPadding(left, top, right, bottom);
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void recomputePadding() {
	}
	
	@Override
	public void setBackground(Drawable d) {
		getScaler().setBackground(d);
		super.setBackground(d);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}

	/**
	 * Stored only in the Scaler. getSuggestedMinimumHeight and getSuggestedMinimumWidth read it
	 * back from there.
	 */
	@Override
	public void setMinimumHeight(int minHeight) {
		vm.setMinimumHeight(minHeight);
	}
	
	
	@Override
	public void setMinimumWidth(int minWidth) {
		vm.setMinimumWidth(minWidth);
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		getScaler().setPadding(left, top, right, bottom);
	}

    @Override    // 必须重新定义支持LayoutParams
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are rejected, which makes ViewGroup convert them through
        // generateLayoutParams(p) when a child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(super.generateDefaultLayoutParams());
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // FrameLayout params keep their gravity and margins. Any other params keep only width and
        // height.
        if (p instanceof FrameLayout.LayoutParams)
            return new LayoutParams((FrameLayout.LayoutParams) p);
        return new LayoutParams(p);
    }

    /**
     * Per-child layout information associated with ScaleableFrame.
     */
    public static class LayoutParams extends FrameLayout.LayoutParams implements Interfaces.Scaleable{

		/**
		 * Margins as first given. Every setScale call starts from these.
		 */
		int deflm = 0;
		int deftm = 0;
		int defrm = 0;
		int defbm = 0;
		private int defWidth;
		private int defHeight;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
			defWidth = width;
			defHeight = height;
            deflm = leftMargin;
            deftm = topMargin;
            defrm = rightMargin;
            defbm = bottomMargin;
        }

        /**
         * Only width and height are carried over here, so the default margins stay 0.
         */
        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
			defWidth = p.width;
			defHeight = p.height;
        }

        public LayoutParams(FrameLayout.LayoutParams p) {
            super(p);
			// Gravity and margins are copied too, and the margins become the defaults.
			defWidth = p.width;
			defHeight = p.height;
            deflm = leftMargin;
            deftm = topMargin;
            defrm = rightMargin;
            defbm = bottomMargin;
        }
        
        /**
         * Only positive sizes are scaled, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through
         * unchanged. For example, a defWidth of 100 at scaleX 1.5 gives 150, and the int cast
         * truncates, so 101 at 0.99 gives 99.
         */
        @Override
        public void setScale(float scaleX, float scaleY) {
            // 基于原始尺寸缩放，多次调用setScale不会重复缩放
        	if(defWidth>0)
        	    width = (int)(defWidth*scaleX);
        	if(defHeight>0)
        	    height = (int)(defHeight*scaleY);
            // Margins are always recomputed from the defaults, so any margin set directly on the
            // params after creation is overwritten on the next setScale.
            leftMargin = (int)(deflm * scaleX);
            topMargin = (int)(deftm * scaleY);
            rightMargin = (int)(defrm * scaleX);
            bottomMargin = (int)(defbm * scaleY);
        }

    }	
}
