// Stand-in for Google Play services' Plus (sign-in is not rebuilt): the current person of a
// connected client is the one local account of /stand-in-account.properties.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final People PeopleApi = new People();

	public static class People {
		private Properties account;

		/** Null unless the client is connected. */
		public synchronized Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) {
				return null;
			}
			if (account == null) {
				account = new Properties();
				try {
					InputStream in = Plus.class.getResourceAsStream("/stand-in-account.properties");
					try {
						account.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return new Person(account.getProperty("google.id", ""), account.getProperty("google.name", ""),
					onServer(account.getProperty("google.picture", "")));
		}

		// A path starting with / is on the app's server, the URL of com.syrinor.url in the syrinor bundle.
		private static String onServer(String value) {
			return value.startsWith("/") ? java.util.ResourceBundle.getBundle("syrinor").getString("com.syrinor.url") + value : value;
		}
	}
}
