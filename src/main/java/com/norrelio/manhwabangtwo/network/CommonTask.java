/*
 * Runs one REST call off the main thread and reports the result to a listener. The constructor
 * stores the target and the RestParam and creates the inner Task, setEventListener registers the
 * callbacks, and excute starts the Task. The Task calls RestServer.callRestServer in
 * doInBackground, turns the returned RestParam into a CommonResult and passes it to postExecute on
 * the main thread. The Task reads mApi, mTaskListener and isCancelled from the outer instance, so
 * the listener must be set before excute for preExcute to fire.
 */
package com.norrelio.manhwabangtwo.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.norrelio.manhwabangtwo.res.CommonResult;
import com.norrelio.manhwabangtwo.util.Logger;

public class CommonTask {

    //=========================================================================
	//                     !! 서버 연동 ASYNCTASK !!
	//=========================================================================
    /**
     * 사용방법
     * 1. setEventListener : 서버 통신 관련 Delegator를 입력한다.
     * 		 - preExcute : 통신 전에 호출 된다.
     * 	     - postExecute : 통신 후에 호출 된다.
     * 2. excute : Task를 시작한다.
     */

    private Context mContext = null;

	/**
	 * Passed to callRestServer as reqName, which loads it as a class whose declared fields name
	 * the request parameters; it is also copied into each CommonResult's api.
	 */
	private String mApi = null;
	
	private RestParam mRestParams = null;

	private TaskListener mTaskListener = null;
	/**
	 * Set only by onCancelled; it stops postExecute even if the listener were set again.
	 */
	private boolean isCancelled = false;
	
	/**
	 * Created once in the constructor, and an AsyncTask can execute only once, so each CommonTask
	 * serves a single call. After cancel it is null, and excute then does nothing.
	 */
	private Task mTask = null;
	
	public CommonTask(Context context, String apiUrl, RestParam paramsVo) {
       this.mContext = context;
       this.mApi = apiUrl;
       this.mRestParams = paramsVo;
       this.mTask = new Task();
	}
	
	public void setEventListener(TaskListener callback) {
		this.mTaskListener = callback;
	}
	
	@SuppressLint("NewApi")
	public void excute(){
		if(this.mTask != null){
            int sdkVersion = Build.VERSION.SDK_INT;
            Logger.p("SDK : " + sdkVersion);
            // Above API 11 the task goes explicitly onto the shared thread pool, because plain
            // execute there runs tasks one after another on a serial executor.
            if (sdkVersion > 11) {
                this.mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mRestParams);
            } else {
                this.mTask.execute(mRestParams);
            }
		}
	}
	
	/**
	 * Returns null once cancel has cleared mTask.
	 */
	public AsyncTask.Status getStatus(){
		AsyncTask.Status status = null;
		if(this.mTask != null)
			status = this.mTask.getStatus();
		return status;
	}
	
	public boolean cancel(){
		boolean ret = false;
		// Only a RUNNING task is cancelled. A PENDING or FINISHED task returns false and keeps
		// mTask. cancel(true) also interrupts the worker thread.
		if(this.mTask!=null && this.mTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			ret = mTask.cancel(true);
			mTask = null;
		}
		return ret;
	}
	
	//==========================================================
	//    INTERFACE
	//==========================================================
	
	/**
	 * Task에 대한 EVENT 수신 LISTENER
	 *
	 */
	public interface TaskListener{
		/**
		 * 서버통신 전
		 */
		public void preExcute();
		
		/**
		 * 서버통신 후
		 * @param result Response 결과값
		 */
		public void postExecute(CommonResult result);
	}
	
	//==========================================================
	//    TASK
	//==========================================================
	
	public class Task extends AsyncTask <RestParam, Void, CommonResult> {
		@Override
		protected CommonResult doInBackground(RestParam... params) {

			RestServer rest = new RestServer();
			CommonResult resultvo = new CommonResult();

            // callRestServer writes into and returns the same object it was given, so local_params
            // and params[0] are one instance. That is why errMsg is read from params[0].
            RestParam local_params = rest.callRestServer(mApi, params[0]);

			if ( local_params.retVal == RetCode.REST_RET_CODE_HTTP_ERR ) {
				resultvo.api = mApi;
				resultvo.setRetcode(RetCode.REST_RET_CODE_HTTP_ERR);
				resultvo.setRetmsg(params[0].errMsg);
				
				return resultvo;
			} else if ( local_params.retVal == RetCode.REST_RET_CODE_HTTP_FAIL ) {
				resultvo.api = mApi; 
				resultvo.setRetcode(RetCode.REST_RET_CODE_HTTP_FAIL);
				resultvo.setRetmsg(params[0].errMsg);
				
				return resultvo;
			} else if ( local_params.retVal == RetCode.REST_RET_CODE_SUCCESS ) {
				String jsonS = local_params.resultString;
                resultvo = new CommonResult();

				resultvo.setRetcode(RetCode.REST_RET_CODE_SUCCESS);
				resultvo.setRetcontents(jsonS);
				resultvo.setRetmsg("ok");

                Logger.p("CommonTask result: " + jsonS);
                resultvo.api = mApi;

				return resultvo;
			}
			
            // Any other retVal, for example REST_RET_CODE_SOCKET_FAIL after a timeout, returns the
            // CommonResult created at the top with no retcode or api set.
            return resultvo;
		}//end of doInBackground()
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Logger.p("CommonTask onCancelled");
			// After cancel, AsyncTask calls onCancelled on the main thread instead of
			// onPostExecute. Clearing the listener also drops the reference to the caller.
			isCancelled = true;
			mTaskListener = null;
		}
		
		@Override
		protected void onPostExecute(CommonResult result) {
			super.onPostExecute(result);
			
			if (!isCancelled && mTaskListener != null) {
				mTaskListener.postExecute(result);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so a listener set after excute misses
			// this call.
			if(mTaskListener != null)
				mTaskListener.preExcute();
		}
	}


}
