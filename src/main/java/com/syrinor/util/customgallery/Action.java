/*
 * Intent action strings for single and multiple picks in the custom gallery.
 */
package com.syrinor.util.customgallery;

public class Action {

	public static final String ACTION_MULTIPLE_PICK = "syrinor.ACTION_MULTIPLE_PICK";
	public static final String ACTION_PICK = "syrinor.ACTION_PICK";

}
