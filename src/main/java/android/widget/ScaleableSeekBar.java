/*
 * Measures this seek bar from the minimums kept in its Scaler, the thumb height and padding,
 * without calling the superclass onMeasure. Each measure pass also hands the current progress or
 * indeterminate drawable to the scaler as its background.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ScaleableSeekBar extends SeekBar implements Interfaces.IScaleableView {
	/**
	 * Mirrors the last thumb given to setThumb so the minimum height can include it. It has no
	 * initializer, so a thumb set while the superclass constructor runs is kept.
	 */
	private Drawable mThumb;
	private Scaler vm;

	public ScaleableSeekBar(Context context) {
		this(context, null);
	}

	public ScaleableSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public ScaleableSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setMinimumHeight(vm.getDimensionPixelSize(attrs, android.R.attr.minHeight, defStyle, 24));
		setMinimumWidth(vm.getDimensionPixelSize(attrs, android.R.attr.minWidth, defStyle, 24));
	}

	@Override
	public Scaler getScaler() {
		if (vm == null) {
			vm = new Scaler(this) {
				@Override
				protected void onPadding(int l, int t, int r, int b) {
					ScaleableSeekBar.super.setPadding(l, t, r, b);
				}
			};
		}
		return vm;
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		// A thumb 32 high with a stored minimum of 24 gives 32; an intrinsic height of -1, from a
		// drawable without one, loses to the minimum.
		int thumbHeight = mThumb == null ? 0 : mThumb.getIntrinsicHeight();
		return Math.max(vm.getMinimumHeight(), thumbHeight);
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return vm.getMinimumWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Drawable dr = isIndeterminate() ? getIndeterminateDrawable() : getProgressDrawable();
		// Done on every measure, so a switch between indeterminate and determinate mode reaches
		// the scaler before sizes are worked out.
		vm.setBackground(dr);

		int dw = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
		int dh = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

		dw = View.resolveSize(dw, widthMeasureSpec);
		dh = View.resolveSize(dh, heightMeasureSpec);

		setMeasuredDimension(dw, dh);
	}

	@Override
	protected void recomputePadding() {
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
	public void setPadding(int l, int t, int r, int b) {
		getScaler().setPadding(l, t, r, b);
	}

	@Override
	public void setThumb(Drawable thumb) {
		mThumb = thumb;
		super.setThumb(thumb);
	}
}
