/*
 * Application subclass that creates one PayControl when the app starts and destroys it in
 * onTerminate, sharing it through getPayControl.
 */
package com.altatro.paycontrol.sdk.v2;

import android.app.Application;

public class PayControlApplication extends Application {

	private PayControl payControl;
	
	@Override
	public void onCreate() {
		super.onCreate();
		payControl = new PayControl(this);
	}
	
	public PayControl getPayControl(){
		return payControl;
	}
	
	@Override
	public void onTerminate() {
		payControl.destroy();
		super.onTerminate();
	}
	
}
