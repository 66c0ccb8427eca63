package syrinor.android;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for a pull-to-refresh loading indicator: an image, a typeface, labels for the pull,
 * release and refreshing states, and a last-updated text.
 */
public interface ILoadingLayout {
	
	/**
	 * Set the last updated label.
	 * 
	 * @param label - CharSequence to display
	 */
	public void setLastUpdatedLabel(CharSequence label);

	/**
	 * Set Drawable to display when 'Pulling'.
	 * 
	 * @param drawable - Drawable to display
	 */
	public void setLoadingDrawable(Drawable drawable);
	
	/**
	 * Set the label shown when the user starts to Pull.
	 * 
	 * @param pullLabel - CharSequence to display
	 */
	public void setPullLabel(CharSequence pullLabel);
	
	/**
	 * Set the label shown when the user is actively Refreshing.
	 * 
	 * @param refreshingLabel - CharSequence to display
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);
	
	/**
	 * Set the label shown when the user has released their finger.
	 * 
	 * @param releaseLabel - CharSequence to display
	 */
	public void setReleaseLabel(CharSequence releaseLabel);
	
	/**
	 * Set the typeface of text shown by the widget.
	 * 
	 * @param tf - Typeface for text
	 */
	public void setTextTypeface(Typeface tf);
	
}
