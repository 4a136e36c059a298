// Stand-in for the Firebase instance-id result (com.google.firebase.iid.InstanceIdResult).
package com.google.firebase.iid;

/**
 * Lacks getId(), which the library's InstanceIdResult also has.
 */
public interface InstanceIdResult {
	String getToken();
}
