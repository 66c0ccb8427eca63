package com.syrinor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.PGObject;
import com.syrinor.R;
import com.syrinor.Util;
import com.syrinor.dialog.EditDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import syrinor.android.ActivityManager;
import syrinor.android.DrawableManager;

import roboguice.activity.RoboActivity;

@EActivity(R.layout.sticker_details)
public class StickerDetails extends RoboActivity implements View.OnClickListener {
	
	@Inject
	ActivityManager am;
	@Inject
    Util util;
	
	@ViewById
    TextView copyright;

    @ViewById
    TextView my_point;
    
    @ViewById
    TextView name;
    
    @ViewById(android.R.id.icon)
    ImageView icon;
    
    @ViewById
    ImageView preview;
    
    @ViewById
    TextView copyright_bottom;
    
    @ViewById
    Button purchase;
    
    @Extra
    int position;
    
    @Extra
    int myPoint;
    
    /**
     * Read from stickerMap on load, set true after a successful purchase and returned to the
     * caller in the result intent.
     */
    boolean purchased;
    
    @Extra
    HashMap<String, Object> stickerMap;
    
    /**
     * A custom title must be requested before the content view is set, which is why this runs
     * after injection rather than after views.
     */
    @AfterInject
    void afterInject() {
    	getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
    }
    
    @AfterViews
    void afterViews() {
    	am.setTitleBar(R.layout.custom_titlebar_story);
    	TextView tvTitle = (TextView)am.findViewById(android.R.id.title);
    	tvTitle.setText(R.string.sticker_details);
    	tvTitle.setVisibility(View.VISIBLE);
    	am.setViewVisibility(R.id.layout_right_of_title, View.GONE);
    	
    	loadStickerItem();
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_left:
			finish();
			break;
		case R.id.purchase:
			new EditDialog(this, 0, getString(R.string.message_purchase_sticker_check)) {
				
				public void onPositive(LinearLayout dialogView) {
					// The dialog closes first; a sticker costing more than myPoint then gets only
					// a toast and no request, e.g. cost 30 with 20 points.
					dismiss();
					
					// 스티커 구매 Alert
					if ((Integer)stickerMap.get("point") > myPoint) {
						am.makeToast(R.string.message_need_more_point).show();
						return;
					}
					
					PGObject params = new PGObject();
					params.put("gid", stickerMap.get("gid"));
					
					util.new PostTask(params) {
						
						@Override
						protected void onResponse(JSONObject result) {
							// One assignment marks the sticker purchased and disables the button;
							// the server's returned point total then replaces myPoint.
							purchase.setEnabled(!(purchased = true));
							purchase.setText(R.string.purchased);
							
							myPoint = result.optInt("point");
							setOpenStickerCounterView(myPoint);
							
							// The result reuses the starting intent, so its original extras go
							// back along with purchased and myPoint.
							Intent intent = getIntent();
							intent.putExtra("purchased", purchased);
							intent.putExtra("myPoint", myPoint);
							setResult(RESULT_OK, intent);

							am.makeToast(R.string.message_purchase_sticker).show();
							
							// 스티커 구매하면 iStickerGroup을 끊어줌
							SharedPreferences.Editor editor = am.getDefaultSharedPreferences().edit();
							editor.remove("iStickerGroup");
							editor.commit();
						}
					}.execute("Sticker/store");
				}
				
			}.setOk(R.string.purchase).show();
			break;
		}
	}
	
	/**
	 * Shows how many stickers the points can open at 5 points each, using integer division: 23
	 * points gives 4.
	 */
	private void setOpenStickerCounterView(long point) {
    	my_point.setText(Html.fromHtml(getString(R.string.message_can_open_sticker, (point / 5L))));
    }
	
    private void loadStickerItem() {
    	String strCopyright = (String) stickerMap.get("copyright");
    	
    	purchased = (boolean)stickerMap.get("purchased");

    	util.loadIcon(icon, (String) stickerMap.get("icon"));
    	copyright.setText(strCopyright);
        name.setText((String)stickerMap.get("name"));
        
        setOpenStickerCounterView(myPoint);
        
        purchase.setText(purchased ? R.string.purchased : R.string.purchase);
        purchase.setEnabled(!purchased);
        
        // Preview width is the screen width minus the layout's left padding counted twice for both
        // sides.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int padding = findViewById(R.id.layout).getPaddingLeft() * 2; 
        final int width = screenWidth - padding; 
        new DrawableManager(preview) {
			
			@Override
			protected BitmapDrawable getBitmapDrawable(Bitmap bitmap) {
				// The reported size fixes the width and keeps the aspect ratio: a 400x300 bitmap
				// with width 600 reports height 600*300/400 = 450.
				return new BitmapDrawable(bitmap)
				{
				     @Override
				     public int getIntrinsicHeight() {
				         return width * bitmap.getHeight() / bitmap.getWidth();
				     };

				     @Override
				     public int getIntrinsicWidth() {
				         return width;
				     };
				};
			}
			
			@Override
			protected BitmapDrawable getBitmapDrawable(File file)
					throws FileNotFoundException {
				// The stream is closed in finally whatever decoding does; an error while closing
				// is ignored.
				FileInputStream in = new FileInputStream(file);
				try {
					return getBitmapDrawable(BitmapFactory.decodeStream(in));
				} finally {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
			
		}.load((String)stickerMap.get("preview"));
        
        copyright_bottom.setText("ⓒ " + strCopyright);
    }
    
}
