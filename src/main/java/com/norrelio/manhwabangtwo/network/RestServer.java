/*
 * Performs one blocking HTTP request with the Apache HttpClient and records the outcome in the
 * caller's RestParam, which it also returns. Parameter names come from the declared fields of the
 * class named by reqName, and their values are looked up in obj by field name. POST sends them as
 * a UTF-8 form body, and GET appends them to the query string. The body is read only on status
 * 200; other statuses, timeouts and exceptions set retVal and errMsg instead.
 */
package com.norrelio.manhwabangtwo.network;

import android.text.TextUtils;

import com.norrelio.manhwabangtwo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RestServer {

	/**
	 * Both timeouts are in milliseconds: 120 s to wait for data and 60 s to connect.
	 */
	public final int HTTPSOTIMEOUT = 120 * 1000;
	public final int HTTPCONNECTIONTIMEOUT = 60 * 1000;
	
	private final int HTTP_200_OK = 200;
	
	private final int REST_BUFFER = 1024;
	
	/**
	 * This buffer is shared by every call on the instance, so one RestServer must not run two
	 * calls at once. CommonTask creates a new one for each call.
	 */
	private byte[] _sBuffer = new byte[REST_BUFFER];
	
	/**
	 * REST Server 와 연동하는 인터페이스
	 * 
	 * 
	 * @param 	reqName  		// ObjectName & Param
	 * @param 	inParam       	// 서버로 보낼인자
	 * @return	resultString   
	 * 			retVal        	// error code
	 * 			errMsg			// 에러 메시지
	*/

	public RestParam  callRestServer(String reqName, RestParam inParam) {
		//Declare
     	HttpClient client = null;
     	HttpResponse response = null;
     	// outParam is an alias of inParam, not a copy, so every result written below is visible to
     	// the caller's object.
     	RestParam outParam = inParam;

     	try {
			Logger.p("url = " + inParam.restURL);
        	
			// HttpClient
        	client = new DefaultHttpClient();
			// httpType is compared by reference, so it matches only when the field holds the
			// RestParam constant itself. An equal string built elsewhere matches neither branch,
			// and response stays null; the resulting exception at the status check is caught below
			// as REST_RET_CODE_HTTP_ERR.
			if(inParam.httpType == RestParam.POST) {
				
				// Post로 변수 넘기기 위한 코드
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				// HTTP Entity
				HttpPost httpPost = new HttpPost(inParam.restURL);
				
				// Timeout 
				HttpParams params = client.getParams();
				
				try {
					// Fields that are missing or empty in obj are still sent, with an empty value.
					// For fields id and pw with obj {id=a}, the body is "id=a&pw=". If reqName or
					// obj is empty, the form body is empty.
					if(!TextUtils.isEmpty(reqName) &&
							inParam.obj != null &&
							inParam.obj.size() != 0) {

						Class<?> req = Class.forName(reqName);
						System.out.println("class name : " + req.getName());
						Field field[] = req.getDeclaredFields();

						for(int i = 0; i < field.length; i++){
							String value = "";
							if(!TextUtils.isEmpty(inParam.obj.get(field[i].getName()))){
								value = inParam.obj.get(field[i].getName());
							}
							nameValuePairs.add(new BasicNameValuePair(field[i].getName(), value));
						}
					}
				} catch (ClassNotFoundException e) {
					// An unknown class name does not stop the request; it is sent with no
					// parameters.
					e.printStackTrace();
				}

				// These timeouts are set only on the POST path. GET requests run with the client's
				// defaults.
				HttpConnectionParams.setConnectionTimeout(params, HTTPCONNECTIONTIMEOUT);
				HttpConnectionParams.setSoTimeout(params, HTTPSOTIMEOUT);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

		     	// Http Response
				response = client.execute(httpPost);
				
			} else if (inParam.httpType == RestParam.GET) {
				
				StringBuffer url = new StringBuffer();
				url.append(inParam.restURL);
				try {
					if(!TextUtils.isEmpty(reqName)) {

						Class<?> req = Class.forName(reqName);
						System.out.println("class name : " + req.getName());
						Field field[] = req.getDeclaredFields();

						// With fields id and pw and obj {id=a}, the URL gets "?id=a&pw=". Values
						// are appended without URL encoding.
						for(int i = 0; i < field.length; i++){
							if(i == 0) {
								url.append("?");
							}else {
								url.append("&");
							}
							url.append(field[i].getName());
							url.append("=");
							String value = inParam.obj.get(field[i].getName());
							url.append(value == null ? "" : value);
							System.out.println("Field : " + field[i].getName() + "modifier : " + field[i].getModifiers());

						}
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				
				HttpGet getURL = new HttpGet(url.toString());
				response = client.execute(getURL);
			}
			
	     	
	     	
	     	if ( HTTP_200_OK == response.getStatusLine().getStatusCode() ) 
	     	{
	     		InputStream in = response.getEntity().getContent();
	     		ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
	     		while (true)
	     		{
	     			int readBytes = in.read(_sBuffer);
	     			if (readBytes == -1) break;
	     			bos.write(_sBuffer, 0, readBytes);
	     		}
	
	     		// The bytes are decoded with the platform default charset.
	     		outParam.resultString =  new String( bos.toByteArray() );
	     		bos.close();
	     		in.close();
	     	}
	     	else
	     	{
	     		outParam.retVal = RetCode.REST_RET_CODE_HTTP_FAIL;
	     		outParam.errMsg = "HTTP Status Code : " + Integer.toString(response.getStatusLine().getStatusCode());
	     		Logger.p("callRestServer = " + outParam.retVal + "\n"+ outParam.errMsg);
				return outParam;
	     	}
	
		} catch (SocketTimeoutException timeout) {
	    	
			// CommonTask has no branch for this code, so a timeout reaches its listener as a
			// CommonResult without a retcode.
			outParam.retVal = RetCode.REST_RET_CODE_SOCKET_FAIL;
			outParam.errMsg = timeout.toString();
			Logger.p("callRestServer / SocketTimeoutException", timeout);
			
		} catch (Exception ex) {
	    	
			outParam.retVal = RetCode.REST_RET_CODE_HTTP_ERR;
			outParam.errMsg = ex.toString();
			Logger.p("callRestServer / Exception", ex);
			
		} finally {
			// Releases the connection, also when the body was not read.
			if (client != null)
				client.getConnectionManager().shutdown();
		}
		
        // On success retVal keeps whatever value it had before the call; only resultString is set.
        return outParam;
	}


}
