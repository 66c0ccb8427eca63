/*
 * Shows a posting's pictures full-screen in a swipeable pager, each with an optional caption.
 * afterViews turns the pictures and contents extras into PGObject entries in data. The pager
 * adapter reads those entries to inflate each page, load its image and show or hide its caption.
 * Changing page updates position and the "n/total" counter, and zooming a picture wider than the
 * screen turns paging off through onResized. The details button opens the posting for pid and
 * closes this screen.
 */
package com.syrinor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EnlargeableView;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.NoTitle;
import com.googlecode.androidannotations.annotations.ViewById;
import com.syrinor.EnlargeableViewPager;
import com.syrinor.ListPagerAdapter;
import com.syrinor.PGObject;
import com.syrinor.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import syrinor.android.ActivityManager;
import syrinor.android.DrawableManager;

/**
 * 포스팅에 들어있는 사진을 단독으로 보여준다.
 */

@EActivity(value = R.layout.posting_picture_frame)
@NoTitle
public class PostingPicture extends Activity implements EnlargeableView.OnResizedListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    @ViewById(R.id.viewpager) EnlargeableViewPager evpPicturesPager;
    @ViewById(R.id.picture_count) TextView tvPictureCount;
    @ViewById(R.id.content) TextView tvPictureContent;
    @ViewById(R.id.details) Button btnDetails;

    /**
     * The details button is shown only when this is positive.
     */
    @Extra long pid;
    /**
     * Must not be null, because afterViews iterates over it directly.
     */
    @Extra List<String> pictures;
    /**
     * Optional, but when present it is read at the same indexes as pictures, so it must be at
     * least as long.
     */
    @Extra List<String> contents;
    /**
     * Starting page, which onPageSelected overwrites as the user swipes.
     */
    @Extra int position;

    private ArrayList<PGObject> data = new ArrayList<PGObject>();

    @AfterViews void afterViews() {
        final ActivityManager am = new ActivityManager(this);

        evpPicturesPager.setBackgroundColor(Color.BLACK);
        evpPicturesPager.setOnPageChangeListener(this);

        // Blank captions are left out of the object. For example, pictures [a, b] with contents
        // ["x", " "] give two entries, and only the first has a content key.
        for(int index = 0; index < pictures.size(); index++) {
            PGObject obj = new PGObject("picture", pictures.get(index));
            if(contents != null && !StringUtils.isBlank(contents.get(index)))
                obj.put("content", contents.get(index));

            data.add(obj);
        }

        evpPicturesPager.setAdapter(new ListPagerAdapter<PGObject>(data) {
            @Override public Object instantiateItem(final ViewGroup container, final int position) {
                final View view = am.inflate(R.layout.picture_item, container);
                container.addView(view);

                final EnlargeableView ev = (EnlargeableView) view.findViewById(R.id.picture);
                final TextView tv = (TextView) view.findViewById(R.id.content);

                ev.setOnResizedListener(PostingPicture.this);

                final PGObject item = getItem(position);

                final String url = item.getString("picture");
                new DrawableManager(ev).load(url);
                final String content = item.getString("content");
                // isBlank treats a null and a whitespace-only caption the same way, so the caption
                // view is hidden for both.
                if(StringUtils.isBlank(content))
                    tv.setVisibility(View.GONE);
                else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(content);
                }

                return view;
            }
        });

        btnDetails.setVisibility(pid > 0 ? View.VISIBLE : View.GONE);
        tvPictureCount.setVisibility(pictures == null ? View.GONE : View.VISIBLE);

        // The counter is also set here directly, because otherwise it only changes from
        // onPageSelected.
        evpPicturesPager.setCurrentItem(position);
        setCurrentPage(position);
    }

    @Override public void onClick(View v) {
        switch(v.getId()) {
        case R.id.details:

            final Intent intent = PostingItem.createIntent(this, pid);
            startActivity(intent);
            finish();

            break;
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    @Override public void onPageSelected(final int page) {
        position = page;
        setCurrentPage(position);
    }

    /**
     * While an enlarged picture overflows horizontally, paging is turned off so that a horizontal
     * drag moves the image instead of changing the page.
     */
    @Override public void onResized(final boolean horizontalOverflowed) {
        evpPicturesPager.setPagingEnabled(!horizontalOverflowed);
    }

    /**
     * With a single picture, the text is never set and keeps the layout's default. Position 0 of 3
     * shows "1/3".
     */
    private void setCurrentPage(final int position) {
        if(pictures.size() > 1) {
            tvPictureCount.setText(String.format("%d/%d", position + 1, pictures.size()));
        }
    }
}
