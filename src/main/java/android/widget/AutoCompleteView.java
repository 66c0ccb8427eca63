/*
 * AutoCompleteTextView whose padding, background and minimum size go through a lazily created
 * Scaler. The Scaler applies real padding back through onPadding. The view also hides the soft
 * keyboard when it loses focus.
 */
package android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;

public class AutoCompleteView extends AutoCompleteTextView implements Interfaces.IScaleableView {
	private Scaler mScaler;
	
	public AutoCompleteView(Context context){
		this(context, null);
	}
	
	public AutoCompleteView(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
	}
	
	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public Scaler getScaler(){
		// Created on first use. The minimum-size methods read mScaler directly, so getScaler must
		// have run before measuring.
		if(mScaler == null)
			mScaler = new Scaler(this){
			@Override
			protected void onPadding(int left, int top, int right, int bottom) {
				// Calls super.setPadding so Scaler-applied padding does not loop back through the
				// override below.
				AutoCompleteView.super.setPadding(left, top, right, bottom);
			}
		};
		return mScaler;
	}
	
	@Override
	protected int getSuggestedMinimumHeight(){
		return mScaler.getMinimumHeight();
	}
	
	@Override
	protected int getSuggestedMinimumWidth(){
		return mScaler.getMinimumWidth();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard only when focus is lost, using this view's window token.
		if(!focused)
			imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}


	/**
	 * Left empty so the superclass's own padding recalculation does not run here.
	 */
	@Override
	protected void recomputePadding() {
		// Do nothing.
	}


	@Override
	public void setBackground(Drawable d) {
		// The Scaler learns the background before the superclass applies it.
		getScaler().setBackground(d);
		super.setBackground(d);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom){
		// Padding goes only to the Scaler, which applies it through onPadding.
		getScaler().setPadding(left, top, right, bottom);
	}
}
