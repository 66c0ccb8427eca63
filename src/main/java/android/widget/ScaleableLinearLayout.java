/*
 * A LinearLayout that routes padding, background, minimum size and child context menus through a
 * lazily made Scaler, and passes each child to the Scaler as it is added. Its LayoutParams keep
 * the size and margins they were created with, so setScale derives the current values from those
 * originals every time. The params overrides make sure every child carries this LayoutParams type.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableLinearLayout extends LinearLayout implements Interfaces.IScaleableView {
	protected Scaler vm;
		
	public ScaleableLinearLayout(Context context) {
		this(context, null);
	}

	public ScaleableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Creates the Scaler through getScaler before any child can be added. The style passed is
		// 0.
		getScaler().setAttrs(attrs, 0);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		vm.scale(child);
		super.addView(child, index, params);
	}

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, 
            boolean preventRequestLayout) {
		vm.scale(child);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    @Override    // 必须重新定义支持LayoutParams
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Params of any other type are rejected, which makes ViewGroup convert them through
        // generateLayoutParams(p).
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
        // There is no special case for margin params, so only width and height come across, and
        // the margins and their defaults start at 0.
        return new LayoutParams(p);
    }

	@Override
	public Scaler getScaler() {
	    if (vm == null) {
			vm = new Scaler(this){
				@Override
				protected void onPadding(int left, int top, int right, int bottom) {
					ScaleableLinearLayout.super.setPadding(left, top, right, bottom);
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

	@Override
	public boolean showContextMenuForChild(View originalView) {
		// The Scaler decides, and its result is returned as it is. LinearLayout's own handling
		// isn't called.
		return vm.showContextMenuForChild(originalView);
	}

	public static class LayoutParams extends LinearLayout.LayoutParams implements Interfaces.Scaleable{
		int deflm = 0;
		int deftm = 0;
		int defrm = 0;
		int defbm = 0;
		private int defWidth;
		private int defHeight;

		/**
		 * The given width and height become the defaults, and the margins start at 0.
		 */
		public LayoutParams(int width, int height) {
			super(width, height);
			defWidth = width;
			defHeight = height;		
		}
		
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
			defWidth = width;
			defHeight = height;
            deflm = leftMargin;
            deftm = topMargin;
            defrm = rightMargin;
            defbm = bottomMargin;
        }

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
			defWidth = p.width;
			defHeight = p.height;
        }
        
        /**
         * Negative sizes such as MATCH_PARENT and WRAP_CONTENT are left alone, and a size of 0
         * stays 0. For example, a deftm of 10 at scaleY 0.75 gives (int)7.5, which is 7.
         */
        @Override
        public void setScale(float scaleX, float scaleY) {
            // 基于原始尺寸缩放，多次调用setScale不会重复缩放
        	if(defWidth>0)
        	    width = (int)(defWidth*scaleX);
        	if(defHeight>0)
        	    height = (int)(defHeight*scaleY);
            // Margins are always rebuilt from the defaults, so margins assigned directly on the
            // params after creation are lost on the next setScale.
            leftMargin = (int)(deflm * scaleX);
            topMargin = (int)(deftm * scaleY);
            rightMargin = (int)(defrm * scaleX);
            bottomMargin = (int)(defbm * scaleY);
        }

    }
	
}
