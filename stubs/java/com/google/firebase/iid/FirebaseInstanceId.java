// Stand-in for com.google.firebase.iid.FirebaseInstanceId of Firebase, whose real version needs a
// configured FirebaseApp and Google's servers: the token is a random UUID made once per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private final String token = UUID.randomUUID().toString();

	private FirebaseInstanceId() {
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	/**
	 * @return this install's token, the same for every call in the process
	 */
	public String getToken() {
		// Never null here; Firebase's getToken returns null until a token has been generated.
		return token;
	}
}
