/*
 * Constructing it only writes a log line; no registration, receiver or other state is created.
 */
package com.norrelio.manhwabangtwo.manager;

import android.content.Context;

import com.norrelio.manhwabangtwo.util.Logger;

/**
 * Stand-in for the push service (GCM): that service is not served here, so this registers nothing
 * and no push message ever arrives.
 */
public class PushManager {

	public PushManager(Context context) {
		Logger.p("PushManager: push service not available, nothing registered");
	}
}
