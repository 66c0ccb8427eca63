// Stand-in for Google Play services' Plus (sign-in is not rebuilt): the current person of a
// connected client is the one local account of /stand-in-account.properties.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import standin.StandInAccount;

public class Plus {
	public static final String API = "Plus.API";
	public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
	public static final People PeopleApi = new People();

	public static class People {
		/** Null unless the client is connected. */
		public Person getCurrentPerson(GoogleApiClient client) {
			if (!client.isConnected()) {
				return null;
			}
			return new Person(StandInAccount.get("google.id"), StandInAccount.get("google.name"),
					StandInAccount.get("google.picture"));
		}
	}
}
