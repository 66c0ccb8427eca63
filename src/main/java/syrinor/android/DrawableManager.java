/*
 * Loads an image from a URL into an optional ImageView, trying three sources in order: a
 * process-wide map of weak references keyed by URL, then a file in the app's files directory named
 * after the URL-encoded address, then a LoadTask download. Each result goes through
 * onLoadDrawable, which fades it in only if the ImageView's tag still holds this manager's URL.
 * The static map is shared by all instances and locked on itself; the download also stores its
 * drawable there.
 */
package syrinor.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.WeakHashMap;

public class DrawableManager {

	private static final int ANIMATION_DURATION_FADE_IN = 500;
	
	/**
	 * Entries hold weak references, so a drawable stays cached only while something else keeps it;
	 * a cleared reference falls through to the file and the network.
	 */
	private static WeakHashMap<String, WeakReference<BitmapDrawable>> caches = new WeakHashMap<String, WeakReference<BitmapDrawable>>();

	private final Context mContext;
	private boolean bCaching;
	private File mFile;
	private ImageView mImageView;
	private String sURL;
	
	public DrawableManager(Context context, boolean bCaching) {
		mContext = context;
		this.bCaching = bCaching;
	}
	
	public DrawableManager(ImageView iv) {
		this(iv, false);
	}

	public DrawableManager(ImageView iv, boolean bCaching) {
		this(iv.getContext(), bCaching);
		mImageView = iv;
	}

	protected BitmapDrawable getBitmapDrawable(Bitmap bitmap) {
		return new BitmapDrawable(mContext.getResources(), bitmap);
	}

	protected BitmapDrawable getBitmapDrawable(File file) throws FileNotFoundException {
		FileInputStream input = new FileInputStream(file);
		try {
			return new BitmapDrawable(mContext.getResources(), input);
		}
		finally {
			try {
				input.close();
			}
			catch (IOException e) {
			}
		}
	}

	public void load(String url) {
		if (url == null)
			return;
		sURL = url;
		// The tag marks which URL this view expects; a later load on the same view replaces it, so
		// an older result arriving afterwards is not shown.
		if (mImageView != null)
			mImageView.setTag(url);
		BitmapDrawable bd = null;
		synchronized (caches) {
			WeakReference<BitmapDrawable> ref = caches.get(url);
			if (ref == null) {
				caches.remove(ref);
			}
			else {
				bd = ref.get();
			}
		}
		if (bd != null) {
			onLoadDrawable(bd);
		}
		else {
			try {
				mFile = new File(mContext.getFilesDir(), URLEncoder.encode(url, "UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				throw new TypeNotPresentException("UTF-8", e);
			}
			try {
				Resources res = mContext.getResources();
				bd = getBitmapDrawable(mFile);
				bd.setTargetDensity(res.getDisplayMetrics());
				onLoadDrawable(bd);
			}
			catch (FileNotFoundException e) {
				// No saved file for this URL, so the image is fetched by a LoadTask.
				new LoadTask().execute(url);
			}
		}
	}

	protected void onLoadDrawable(BitmapDrawable bd) {
		onLoadDrawable(bd, true);
	}

	protected void onLoadDrawable(BitmapDrawable drawable, boolean animate) {
		// Compares by reference: only the exact String object set as tag in load() matches.
		if (mImageView != null && mImageView.getTag() == sURL) {
			if (animate) {
				// 이미지 로딩시 페이드인 애니메이션 보여주기
				TransitionDrawable td = new TransitionDrawable(new Drawable[] {new ColorDrawable(Color.TRANSPARENT), drawable});
				mImageView.setImageDrawable(td); 
				td.startTransition(ANIMATION_DURATION_FADE_IN); 
			}
			else {
				mImageView.setImageDrawable(drawable);
			}
		}
	}
	
	public DrawableManager setUseCache(boolean bUseCache) {
		bCaching = bUseCache;
		return this;
	}

	class LoadTask extends Task<String> {

		private BitmapDrawable mDrawable;
		// The file of this task's URL, kept as a later load() sets the manager's mFile again.
		private final File mFile = DrawableManager.this.mFile;

		@Override
		public void onPostExecute() {
			onLoadDrawable(mDrawable);
			mDrawable = null;
		}

		@Override
		public void progress(String... params) throws Throwable {
			URLManager um = new URLManager(params[0]);
			BitmapDrawable bd;
			// With caching the download goes to mFile and is read back from there; without it the
			// bitmap is decoded in memory and no file is written, though the weak cache entry is
			// stored either way.
			if (bCaching) {
				um.downloadFile(mFile);
				bd = getBitmapDrawable(mFile);
			}
			else {
				bd = getBitmapDrawable(um.decodeBitmap());
			}
			final Resources resources = mContext.getResources();
			final DisplayMetrics metrics = resources.getDisplayMetrics();
			bd.setTargetDensity(metrics);
			synchronized (caches) {
				caches.put(params[0], new WeakReference<BitmapDrawable>(bd));
			}
			mDrawable = bd;
		}
	}
}
