/*
 * A Gallery that shrinks each child by its distance from the centre and draws the selected child
 * on top. getChildStaticTransformation uses the centre cached in onSizeChanged.
 * getChildDrawingOrder reorders children around the selection. Padding, measuring, minimum size
 * and every added child go through a lazily created Scaler.
 */
package android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;

public class CoverFlow extends Gallery implements Interfaces.IScaleableView {
	protected Scaler vm;
	private int mCoverflowCenter;

	public CoverFlow(Context context){
		this(context, null);
	}
	
	public CoverFlow(Context context, AttributeSet attrs){
		this(context, attrs, android.R.attr.galleryStyle);
	}
	
	public CoverFlow(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setChildrenDrawingOrderEnabled(true);
		setStaticTransformationsEnabled(true);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params){
		// vm is used directly, so getScaler must have created it before any child is added.
		vm.scale(child);
		super.addView(child, index, params);
	}

	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		vm.scale(child);
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	private int getCenterOfCoverflow() {
		// Centre of the content area; width 300 with padding 10 and 20 gives (300-30)/2+10 = 145.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	// Draws the selected child last so it stays on top.
	@Override
	protected int getChildDrawingOrder(int childCount, int iOrder) {
		int selectedIndex = indexOfChild(getSelectedView());
		// With 5 children and selected index 1, orders 0..4 map to 0,4,3,2,1. Children right of
		// the selection are drawn in reverse, and the selection is drawn last.
		if(iOrder >= selectedIndex){
			if(iOrder > selectedIndex) iOrder = (childCount + selectedIndex - iOrder - 1);
			else iOrder = (childCount - 1);
		}
		return iOrder;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		super.getChildStaticTransformation(child, t);

		final int childCenter = getCenterOfView(child);
		// Only a child centred exactly on the cached centre is left untransformed, with false
		// returned.
		final boolean isChildSelected = (childCenter == mCoverflowCenter);
		if(isChildSelected) return false;

		int distance = (childCenter - mCoverflowCenter);
		// Children shrink the farther they are from the center.
		float deltaScale = 0.18f * Math.abs(distance) / child.getWidth();
		// For a 100px-wide child 50px from centre, deltaScale is 0.09 and scale is 0.91.
		float scale = 1 - deltaScale;

		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix m = t.getMatrix();
		// Drops the shrunk child down by 80% of its lost height; a 100px-high child at deltaScale
		// 0.09 moves down 7.2px.
		float top = child.getHeight() * deltaScale * 0.8f;
		m.postScale(scale, scale);
		// Scaling is about the child's left edge, so a left-side child is also shifted right by
		// its lost width, 9px in the example, to keep it toward the centre.
		m.postTranslate(distance > 0 ? 0 : child.getWidth() * deltaScale, top);
		return true;
	}

	@Override
	public Scaler getScaler(){
		if(vm == null)
			vm = new Scaler(this){
			@Override
			protected void onPadding(int l,int t,int r, int b){
				// Bypasses this class's setPadding so the Scaler's padding is applied without
				// recursion.
				CoverFlow.super.setPadding(l,t,r,b);
			}
		}; 
		return vm;
	}
	
	@Override
	public void setPadding(int l, int t, int r, int b){
		getScaler().setPadding(l, t, r, b);
	}

	@Override
	protected int getSuggestedMinimumHeight(){
		return vm.getMinimumHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth(){
		return vm.getMinimumWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The Scaler sees the measure specs before the Gallery measures.
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cached for the transformation pass; it stays 0 until the first size change.
		mCoverflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * Left empty so the superclass's padding recalculation does not run here.
	 */
	@Override
	protected void recomputePadding(){
		// Do nothing.
	}


	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}
}
