/*
 * Codes that CommonResult carries; the shelf's replies act only on REST_RET_CODE_SUCCESS, which is
 * 0.
 */
package com.norrelio.manhwabangtwo.network;

public class RetCode {

	public static final int REST_RET_CODE_SUCCESS = 0;
	public static final int REST_RET_CODE_FAIL = 1024;
	public static final int REST_RET_CODE_USER_FAIL = 5001;
	public static final int REST_RET_CODE_HTTP_ERR = -200;
	public static final int REST_RET_CODE_HTTP_FAIL = -210;
	public static final int REST_RET_CODE_SOCKET_FAIL = -220;
	
}
