/*
 * A GridView that stores its column width and spacings unscaled and applies them only when the
 * Scaler's setScale runs, each multiplied by the matching scale. Padding, background and minimum
 * size go through a lazily made Scaler, children pass through it on add, and it is notified before
 * each measure. Several overrides are final, so subclasses can't route padding, minimum size,
 * measuring or adding around the Scaler.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableGridView extends GridView implements Interfaces.IScaleableView{
	/**
	 * Raw values from the setters below. GridView receives only the scaled copies that setScale
	 * computes.
	 */
	private float fColumnWidth;
	private float fHorizontalSpacing;
	private float fVerticalSpacing;
	private Scaler vm;
		
	public ScaleableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final void addView(View child, int index, ViewGroup.LayoutParams params) {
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
	public Scaler getScaler() {
	    if (vm == null) {
			vm = new Scaler(this){
				@Override
				public void setScale(float scaleX, float scaleY) {
					// Base scaling runs first. Then the stored raw sizes are scaled, widths by X
					// and vertical spacing by Y, and passed to GridView's own setters, skipping
					// the overrides below that would only store them again.
					super.setScale(scaleX, scaleY);
					ScaleableGridView.super.setColumnWidth(vm.getScaledX(fColumnWidth));
				    ScaleableGridView.super.setHorizontalSpacing(vm.getScaledX(fHorizontalSpacing));
				    ScaleableGridView.super.setVerticalSpacing(vm.getScaledY(fVerticalSpacing));					
				}
				
				@Override
				protected void onPadding(int left, int top, int right, int bottom) {
					ScaleableGridView.super.setPadding(left, top, right, bottom);
				}
			};
		}
		return vm;
	}
	
	@Override
	protected final int getSuggestedMinimumHeight() {
		return vm.getMinimumHeight();
	}

	@Override
	protected final int getSuggestedMinimumWidth() {
		return vm.getMinimumWidth();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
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
	public void setColumnWidth(int columnWidth) {
		// Only stored here. GridView sees the new width the next time setScale runs.
		fColumnWidth = columnWidth;
		invalidate();
	}
	
	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		fHorizontalSpacing = horizontalSpacing;
		invalidate();
	}
	
	@Override
	public final void setMinimumHeight(int minHeight) {
		vm.setMinimumHeight(minHeight);
	}
	
	@Override
	public final void setMinimumWidth(int minWidth) {
		vm.setMinimumWidth(minWidth);
	}
	
	@Override
	public final void setPadding(int left, int top, int right, int bottom) {
		getScaler().setPadding(left, top, right, bottom);
	}
	
	@Override
	public final void setVerticalSpacing(int verticalSpacing) {
		fVerticalSpacing = verticalSpacing;
		// Like the width and horizontal spacing setters, this only records the raw value until the
		// next setScale.
		invalidate();
	}

}
