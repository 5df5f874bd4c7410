/*
 * Splash screen: it shows an icon sized from the screen dimensions, then after two seconds opens
 * Kessi_StartMotionActivity and finishes.
 */
package com.ixteria.kessimotion;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class Kessi_SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kessi_activity_splash);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Icon size is scaled from a 1080x1920 reference. For example, a 720x1280 screen gives
        // 720*323/1080 = 215 by 1280*413/1920 = 275 pixels.
        int width=getResources().getDisplayMetrics().widthPixels*323/1080;
        int height=getResources().getDisplayMetrics().heightPixels*413/1920;
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(width,height);
        View icon=findViewById(R.id.icon);
        icon.setLayoutParams(lp);

        // After 2000 ms, unless Back was pressed, opens the start screen and finishes, so Back does
        // not return to the splash.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;

                Intent myIntent = new Intent(Kessi_SplashActivity.this, Kessi_StartMotionActivity.class);
                startActivity(myIntent);

                finish();
            }
        }, 2000);

    }
}
