/*
 * A Gallery that sends padding and background through a lazily made Scaler, passes each added
 * child to it, and notifies it before measuring. The minimum size is read from the Scaler.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableGallery extends Gallery implements Interfaces.IScaleableView {
	protected Scaler vm;
		
	public ScaleableGallery(Context context) {
		this(context, null);
	}

	public ScaleableGallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public ScaleableGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The field is used directly here, so getScaler must already have created the Scaler
		// before any child is added.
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
				protected void onPadding(int left, int top, int right, int bottom) {
					// Calls Gallery's own setPadding, skipping the override below, which forwards
					// to the Scaler.
					ScaleableGallery.super.setPadding(left, top, right, bottom);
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
	
	/**
	 * Empty, so the base class's padding recomputation does nothing here.
	 */
	@Override
	protected void recomputePadding() {
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}
		
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		getScaler().setPadding(left, top, right, bottom);
	}
}
