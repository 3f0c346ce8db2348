/*
 * Same lifecycle as the plain application base, but extending MultiDexApplication: a PayControl is
 * created in onCreate, returned by getPayControl and destroyed in onTerminate.
 */
package com.altatro.paycontrol.sdk;

import android.support.multidex.MultiDexApplication;

public abstract class PayControlMultiDexApplication extends MultiDexApplication {
    private PayControl payControl;
    
    @Override
    public void onCreate() {
        super.onCreate();
      payControl = new PayControl(this);
    }
    
    public PayControl getPayControl()  {
        return payControl;
    }
    
    @Override
    public void onTerminate() {
        payControl.destroy();
        super.onTerminate();
    }
}
