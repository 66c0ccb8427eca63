package com.syrinor.util.customgallery;

import android.net.Uri;

/**
 * Holds one gallery entry; isSeleted starts false.
 */
public class CustomGallery {
	public String sdcardPath;
	public boolean isSeleted = false;
	public Uri uri;
}
