package com.syrinor.util.customgallery;

import android.net.Uri;

/**
 * Holds one gallery entry; isSelected starts false.
 */
public class CustomGallery {
	public String sdcardPath;
	public boolean isSelected = false;
	public Uri uri;
}
