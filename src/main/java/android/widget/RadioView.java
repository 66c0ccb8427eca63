/*
 * Makes its Checkable children behave as a radio group, and can build those children from an
 * Adapter. Each Checkable child gets a click listener as it is added, and that listener calls
 * check with the position the child had when it was inserted. check sets the checked state of
 * every child, stores the index, and reports it to the Invoker listener. A click on a child that
 * is already checked goes to the click-twice listener instead. When the adapter reports a change,
 * all children are removed and rebuilt.
 */
package android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import syrinor.java.Invoker;

public class RadioView extends LinearLayout {
	private int current;	
	private Invoker mListener = null;
	private OnClickListener mOnClickTwiceListener = null;
	private Adapter mAdapter;
	private DataSetObserver mObserver;
	
	public RadioView(Context context) {
		this(context, null);
	}

	public RadioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void addView(final View child, final int index, ViewGroup.LayoutParams params) {
		if (child instanceof Checkable) {
			// A negative index means append, so the position captured is the child count before
			// insertion. For example, an appended fourth child captures 3. The value is captured
			// once and not updated later.
			final int idx = (index < 0) ? getChildCount() : index;
			child.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	if(((Checkable)v).isChecked()){
		        		if(mOnClickTwiceListener!=null)
		        			mOnClickTwiceListener.onClick(v);		        		
		        	}else
		        		check(idx);
		        }
		    });
		}
		super.addView(child, index, params);	
	}
	
	public void clearCheck(){
		check(-1);
	}
	
	public int getCheckedChildIndex(){
		return current;
	}
	
	public void check(int index){
		int cnt = getChildCount();
		// Any index below the child count is accepted, including -1 from clearCheck, which
		// unchecks every child and stores -1. An index at or past the count is ignored, and the
		// listener is not called.
		if(index<cnt){
			for(int i=0;i<cnt;i++){
				try {
					// A child that isn't Checkable throws ClassCastException here and is skipped.
					Checkable radioButton = (Checkable)getChildAt(i);
					radioButton.setChecked(i == index);
				} catch (ClassCastException e) {
				}
			}
			current = index;
			if(mListener!=null)
			    mListener.invoke(this, current);
		}	
	}
	
	public void setAdapter(final Adapter adapter){
		// The old adapter's observer is removed so that its changes stop rebuilding this view.
		if(mAdapter!=null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		adapter.registerDataSetObserver(mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				init(adapter);
			}
		});
		init(adapter);
	}
	
	private void init(Adapter adapter){
		// Rebuilds from scratch, so views added by other means are dropped too.
		removeAllViews();
		final int N = adapter.getCount();
	    for (int i=0; i < N; i++) { 
	        View btn = adapter.getView(i,null,this);
	        // Each view's id comes from the adapter's item id, cast to int.
	        btn.setId((int)adapter.getItemId(i));	        
	        // A view that already has a parent is not added again.
	        if(btn.getParent()==null)
	        	addView(btn);
	    }
	    
	}
		
	public void setOnCheckedChangeListener(Invoker listener){
		mListener = listener;
	}
	
	public void setOnCheckedChangeListener(Object receiver,String method){
		mListener = new Invoker(receiver,method);
	}
	
	public void setOnClickTwiceListener(OnClickListener listener){
		mOnClickTwiceListener = listener;
	}
	
}
