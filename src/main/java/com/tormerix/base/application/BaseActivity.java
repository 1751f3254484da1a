package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

/**
 * the base activity, include the all process information, <br/>
 *     recommend all process ui satisfy the design to extend this Activity class
 */
public class BaseActivity extends Activity    {
	private static final int MSG_TIME_OUT = 30;
	protected  GlobalTransData mApp;
	private    long            mTimeoutSec = 60;

	/**
	 * Handles only the timeout message; the delay is set in resetTimeOut.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_TIME_OUT:
				handlerTimeoutMsg();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = GlobalTransData.getInstance();
		if( mApp.mTerm!= null) {
			mTimeoutSec = 60;
		}
		//固定屏幕方向,不随传感器旋转
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}

	@Override
	protected void onDestroy() {
		LogUtil.si(getClass(),"onDestroy");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		LogUtil.si(BaseActivity.class , "onPause");
		// Cancels the pending timeout so a paused activity is not finished in the background;
		// onResume posts a fresh one.
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onPause();
	}

	@Override
	protected void onResume() {
		LogUtil.si(getClass() , "onResume");
		resetTimeOut();
		// Posting before super.onResume is fine because the handler does not run the message until
		// this call returns.
		super.onResume();
	}

	/**
	 * reset the application timeout
	 */
	public void resetTimeOut() {
		mHandler.removeMessages(MSG_TIME_OUT);
		// Seconds become milliseconds, e.g. 60 gives a 60000 ms delay; removing the old message
		// first keeps only one timeout pending.
		mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT , mTimeoutSec * 1000);
	}

	/**
	 * can override this method to define your timeout message handler
	 */
	protected void handlerTimeoutMsg() {
		// By default the activity finishes on timeout; subclasses override this to do something
		// else.
		finish();
	}

	/**
	 * set the timeout value
	 * @param timeoutSec
	 */
	public void setTimeoutSec(long timeoutSec) {
		mTimeoutSec = timeoutSec;
		LogUtil.si(getClass(), "setTimeoutSec"+timeoutSec);
		// Restarts the countdown at once with the new value, for example 0 finishes almost right
		// away.
		resetTimeOut();
	}

	/**
	 * return the current activity has the timeoutsec
	 * @return
	 */
	protected long getTimeoutSec() {
		return mTimeoutSec;
	}

	/**
	 * saving the instance status, because sytem will clear it , so clear the timeout message
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.si(getClass(),"onSaveInstanceState");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onSaveInstanceState(outState);
	}

	/**
	 * saving the forcing into the background   instance status, because sytem will clear it , so clear the timeout message
	 */
	@Override
	protected void onUserLeaveHint() {
		LogUtil.si(getClass() , "onUserLeaveHint");
		mHandler.removeMessages(MSG_TIME_OUT);
		super.onUserLeaveHint();
	}

	/**
	 * registe the touch event monitor for reset the timeout message
	 * @param event
	 * @return
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.si(getClass() , "onTouchEvent");
		resetTimeOut();
		return super.onTouchEvent(event);
	}

	/**
	 * register the touch event monitor for reset the timeout message
	 * @param ev
	 * @return
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch restarts the countdown before it is dispatched, even touches that child
		// views consume.
		resetTimeOut();
		return super.dispatchTouchEvent(ev);
	}
	/**
	 * register the key up event monitor for reset the timeout message
	 * @param keyCode the key map code defined in the {@link KeyEvent}
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyUp(int keyCode , KeyEvent event) {
		LogUtil.si(getClass(),"onKeyUp"+keyCode);
		resetTimeOut();
		return super.onKeyUp(keyCode , event);
	}
	/**
	 * register the activity result default  event monitor for reset the timeout message
	 */
	@Override
	protected void onActivityResult(int requestCode , int resultCode , Intent data) {
		resetTimeOut();
		super.onActivityResult(requestCode , resultCode , data);
	}

	public Handler getHandler() {
		return mHandler;
	}
}
