/*
 * A version string with no setter; Gson fills the field by its name.
 */
package com.norrelio.manhwabangtwo.data;

/**
 * The newest version of the app on one platform, as the server's app_check reply gives it.
 */
public class AppVersion {

	String version;

	public String getVersion() {
		return version;
	}
}
