/*
 * Sizes this progress bar only from the minimum width and height kept in its Scaler, plus padding.
 * onMeasure never calls the superclass measure, so the progress drawable's own size does not
 * affect the result. The constructor reads minHeight and minWidth and stores them in the scaler
 * through the overridden setters.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ScaleableProgress extends ProgressBar implements Interfaces.IScaleableView {
	private Scaler vm;

	public ScaleableProgress(Context context) {
		this(context, null);
	}

	public ScaleableProgress(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.progressBarStyle);
	}

	public ScaleableProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// vm is read directly, so getScaler must already have run during the superclass
		// constructor.
		setMinimumHeight(vm.getDimensionPixelSize(attrs, android.R.attr.minHeight, defStyle, 24));
		setMinimumWidth(vm.getDimensionPixelSize(attrs, android.R.attr.minWidth, defStyle, 24));
	}

	@Override
	public Scaler getScaler() {
		if (vm == null) {
			vm = new Scaler(this) {
				@Override
				protected void onPadding(int l, int t, int r, int b) {
					ScaleableProgress.super.setPadding(l, t, r, b);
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

		int dw = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
		int dh = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

		// resolveSize keeps the wanted size unless the spec limits it: 24 plus paddings of 4 and 4
		// gives 32, which an AT_MOST 20 spec cuts to 20 and an EXACTLY 50 spec replaces with 50.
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
}
