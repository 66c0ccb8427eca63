/*
 * Logs a method call at debug level under tag MethodCall, e.g. method("load", 1, "x") writes
 * load(1, x).
 */
package syrinor.android;

import android.util.Log;

import org.apache.commons.lang.StringUtils;

public class LogManager {

	public static void method(String method, Object... parameters) {
		String tag = "MethodCall";
		String format = "%s(%s)";
		Log.d(tag, String.format(format, method, StringUtils.join(parameters, ", ")));
	}
}
