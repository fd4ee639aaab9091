/*
 * Stores the Application in a static field so other code can obtain the application context;
 * getContext throws NullPointerException before onCreate runs.
 */
package com.ixnonia.android.common;

import android.app.Application;
import android.content.Context;

public class CommonUtilsApplication extends Application {

    private static CommonUtilsApplication commonUtilsApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        commonUtilsApplication = this;
        Utils.init(this);
    }

    public static Context getContext() {
        return commonUtilsApplication.getApplicationContext();
    }
}
