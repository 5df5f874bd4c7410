package com.ixteria.kessimotion;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the exported film whose path comes under the extra "videourl".
 */
public class Kessi_MotionViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kessi_motion_view);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        videoView.start();
    }
}
