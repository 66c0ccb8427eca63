/*
 * Groups two interfaces: views that expose layout params and a Scaler, and objects that accept
 * width and height scales.
 */
package android.widget;

import android.view.ViewGroup;

public final class Interfaces {
	public interface IScaleableView {
		ViewGroup.LayoutParams getLayoutParams();
		Scaler getScaler();
	}
	
	public interface Scaleable {
		void setScale(float width, float height);
	}
}
