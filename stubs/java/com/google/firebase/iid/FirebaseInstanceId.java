// Stand-in for the Firebase instance-id service (com.google.firebase.iid.FirebaseInstanceId); the token is made here, once a process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;

	private final String token;

	private FirebaseInstanceId() {
		token = UUID.randomUUID().toString();
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public String getToken() {
		return token;
	}

	/** A completed task whose result carries this process's token. */
	public Task<InstanceIdResult> getInstanceId() {
		// Complete at once here; the library's task fetches the token remotely and can fail.
		return Tasks.forResult(new InstanceIdResult() {
			@Override
			public String getToken() {
				return FirebaseInstanceId.this.getToken();
			}
		});
	}
}
