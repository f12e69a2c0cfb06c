/*
 * Shows a test layout without a title bar and logs the default display's height and width at debug
 * level, tagged with the class name.
 */
package com.netease.ca.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.netease.ca.R;

public class WubinTest2Activity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test2);
        String log = this.getClass().getName();
        WindowManager wm=getWindowManager();

        Log.d(log, "height: " + wm.getDefaultDisplay().getHeight());
        Log.d(log, "width: " + wm.getDefaultDisplay().getWidth());
    }

}
