/*
 * Holds both request and response data for one REST call in a single mutable object. RestServer
 * reads restURL, httpType and obj, then writes resultString, retVal and errMsg back into the same
 * instance. initParam resets it to a POST with an empty parameter map.
 */
package com.norrelio.manhwabangtwo.network;

import java.util.HashMap;

public class RestParam {
	
	public String 	restURL;
	public String	httpType;
	public HashMap<String, String> obj;
	
	//response
	public String	resultString;		// response
	public int 		retVal;				// rest api 상태값
	public String	errMsg;				// rest api 수행 에러 메시지(서버 에러)
	
	public static final String GET = "GET";	
	public static final String POST = "POST";
	
	public RestParam () {
		initParam();
	}
	
 	public void initParam() {
		
		restURL = "";
		httpType = POST;
		
		obj = new HashMap<String,String>();
								
		resultString 	= "";
		retVal 			= 0;
		errMsg			= "";
	}
}
