/*
 * Creates one PayControl bound to the application in onCreate, exposes it through getPayControl,
 * and calls its destroy in onTerminate before the superclass runs.
 */
package com.altatro.paycontrol.sdk;

import android.app.Application;

public abstract class PayControlApplication extends Application {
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
