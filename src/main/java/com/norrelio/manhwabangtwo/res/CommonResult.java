/*
 * A mutable result whose defaults describe a failure with empty text.
 */
package com.norrelio.manhwabangtwo.res;

import com.norrelio.manhwabangtwo.network.RetCode;

/**
 * What CommonTask hands to its listener: the api called, a RetCode, a message and the reply text.
 */
public class CommonResult {

	public String api;
	/**
	 * Starts as a failure, so listeners act only on replies explicitly marked successful.
	 */
	private int retcode = RetCode.REST_RET_CODE_FAIL;
	/**
	 * Empty rather than null, so callers can trim or show the text without a null check.
	 */
	private String retmsg = "";
	private String retcontents = "";

	public int getRetcode() {
		return retcode;
	}

	public void setRetcode(int retcode) {
		this.retcode = retcode;
	}

	public String getRetmsg() {
		return retmsg;
	}

	public void setRetmsg(String retmsg) {
		this.retmsg = retmsg;
	}

	public String getRetcontents() {
		return retcontents;
	}

	public void setRetcontents(String retcontents) {
		this.retcontents = retcontents;
	}
}
