/*
 * Application subclass that stores itself in a static field on creation, readable through either
 * static getter. It starts the service manager only when the initServiceManager node of config.xml
 * reads 1, and the exceptions that init throws are printed, not rethrown.
 */
package com.tormerix.base.application;

import android.app.Application;

import com.tormerix.commu.tools.XMLmanager;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

public class BaseApplication extends Application
{
	private static BaseApplication instance = null;

	public static BaseApplication getInstance() {
		return instance;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		try {
			LogUtil.si(BaseApplication.this.getClass() , "The initServiceManager flag is " + new XMLmanager()
					.getNodeInt(getApplicationContext() , "config.xml" , "initServiceManager"));
			// The node is read again here; the logged value is not reused.
			if (new XMLmanager().getNodeInt(getApplicationContext() , "config.xml" , "initServiceManager") == 1) {
				ServiceManager.getInstence().init(getApplicationContext());
			}
		} catch(Exception e) {
			// This catch also gets failures thrown by init itself, so init then runs a second
			// time.
			e.printStackTrace();
			// fall back to initializing the service manager if the config cannot be read
			try {
				ServiceManager.getInstence().init(getApplicationContext());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	public static BaseApplication getApp() {
		return instance;
	}
}
