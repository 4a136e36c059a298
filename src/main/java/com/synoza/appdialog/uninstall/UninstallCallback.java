/*
 * Receives one result string from an uninstall step through onResult.
 */
package com.synoza.appdialog.uninstall;

// Uninstall callback
public interface UninstallCallback {
	void onResult(String result);
}
