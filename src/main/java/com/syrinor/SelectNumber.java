/*
 * Builds rows of a receiver list inside a given container, one row per generateReceiver call
 * holding a name, a number and a cancel label, and removes a row when its cancel label is clicked.
 * One listener instance serves the cancel labels of every row.
 */
package com.syrinor;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SelectNumber implements View.OnClickListener {
	Context context;
	LinearLayout layout;
	
	public SelectNumber(Context context, LinearLayout layout) {
		this.context = context;
		this.layout = layout;
	}
	
	public void generateReceiver(String name, String number)  {
	    LinearLayout el = new LinearLayout(context);
	    // Zero height with weight 1 makes the rows share the container's height equally.
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.MATCH_PARENT, 0 , 1.0f);
	    el.setLayoutParams(params);
	    el.setGravity(Gravity.CENTER_VERTICAL);
	    
	    final TextView tvName = new TextView(context);
	    final TextView tvNumber 	= new TextView(context);
	    final TextView tvCancel = new TextView(context);
	    
	    // Weights 2, 3 and 1 split the row width among name, number and cancel, so the number gets
	    // half of it.
	    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
		tvName.setLayoutParams(params1);
		tvName.setPadding(10, 0, 0, 0);
		tvName.setTextSize(20);
		tvName.setSingleLine(true);
		tvName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// Marquee scrolling only runs while the view is selected, which is why the name is
		// selected here.
		tvName.setSelected(true);
		tvName.setTextColor(Color.parseColor("#6C6C6C"));
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
		tvNumber.setLayoutParams(params2);
		tvNumber.setTextSize(20);
		tvNumber.setTextColor(Color.parseColor("#6C6C6C"));
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		tvCancel.setLayoutParams(params3);
		tvCancel.setGravity(Gravity.CENTER);
		tvCancel.setTextSize(12);
		tvCancel.setTextColor(Color.parseColor("#aaaaaa"));
		tvCancel.setText(context.getResources().getString(R.string.cancel));
		tvCancel.setOnClickListener(this);
	
		tvName.setText(name);
		tvNumber.setText(number);
		
		el.addView(tvName);
		el.addView(tvNumber);
		el.addView(tvCancel);
		
		layout.addView(el);
	}
	
	// Removes the receiver row that holds the clicked cancel label.
	@Override
	public void onClick(View view) {
		layout.removeView((View)view.getParent());		
	}

}
