// Part of the SDK stand-ins (Facebook, Kakao, Google+ sign-in are not rebuilt): the one local
// account they sign in as, read once from /stand-in-account.properties.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

public class StandInAccount {
	private static Properties account;

	/** The value of key; a path starting with / is on the app's server (com.syrinor.url). */
	public static synchronized String get(String key) {
		if (account == null) {
			account = new Properties();
			try {
				InputStream in = StandInAccount.class.getResourceAsStream("/stand-in-account.properties");
				try {
					account.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String value = account.getProperty(key, "");
		return value.startsWith("/") ? ResourceBundle.getBundle("syrinor").getString("com.syrinor.url") + value : value;
	}
}
