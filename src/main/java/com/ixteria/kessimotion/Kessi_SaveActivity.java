/*
 * Shows an export dialog for one stored project and turns it into an MP4 file. onCreate reloads
 * the project by the id in the intent extra, scales the popup and export button to the screen, and
 * wires a seek bar that maps its progress onto an even output height from 600 to 1080 px, which is
 * written back to the project. The export button hides the popup and starts a Kessi_Save task with
 * a timestamped output path and a watermark bitmap. When the task completes, the result opens in
 * Kessi_MotionViewActivity and this screen finishes. During a configuration change the running
 * task is handed to the next instance through onRetainCustomNonConfigurationInstance and
 * reattached in onCreate. Banner and interstitial ads are requested as the screen opens.
 */
package com.ixteria.kessimotion;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.kessimotion.kessi_DataView.Kessi_DataBaseHelper;
import com.ixteria.kessimotion.kessi_controllers.Kessi_Save;
import com.ixteria.kessimotion.kessi_controllers.Kessi_Tools_control;
import com.ixteria.kessimotion.kessi_controllers.Kessi_Util;
import com.ixteria.kessimotion.kessi_controllers.Kessi_Utils;
import com.ixteria.kessimotion.kessi_support.Kessi_Projecto;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Kessi_SaveActivity extends AppCompatActivity {

    private ImageView btnExport;
    private TextView txTempoSave;
    private TextView txResoltionDisp;
    private SeekBar seekResolution;
    TextView txtResolution;
    /**
     * Bounds of the output height in pixels, shared with the seek bar mapping in onSeekResolution;
     * the bar's max is their difference, 480.
     */
    public static int minResolution = 600; //px
    public static int maxResolution = 1080; //px
    /**
     * Midpoint of the range: (600 + 1080) / 2 = 840.
     */
    public static int resol=(minResolution+maxResolution)/2;
    private float sizeValue;
    private Kessi_Projecto projecto;
    private Kessi_DataBaseHelper dbHelper = Kessi_DataBaseHelper.getInstance(this);
    /**
     * Intent extra key under which the caller passes the project; only its id is used.
     */
    public static String key = "PROJETO";
    private NumberFormat numberFormat;
    /**
     * Current export task, kept so it can be retained across a configuration change; onComplete
     * sets it back to null.
     */
    private Kessi_Save save_async;
    LinearLayout pop_save;

    private void loadColors(boolean settings) {
        AppCompatResources.getColorStateList(this, R.color.colorAccent);
        if (!settings) {
            AppCompatResources.getColorStateList(this, R.color.colorPrimary);
        }
    }

    private void updateSizeValue(int val) {
    }

    /**
     * Locks orientation and stops outside touches from closing the screen, so the export is not
     * interrupted; onError undoes both. Output name follows "Motion_yyyyMMdd_HHmm.mp4" in the
     * app's output dir, so two exports started in the same minute get the same path.
     */
    private void startSave(final boolean returnResults) {
        setFinishOnTouchOutside(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        save_async = new Kessi_Save(this, projecto);
        save_async.setFps(projecto.getFps());
        save_async.setResolution(projecto.getResolution());
        save_async.setPreview(returnResults);
        Date currentTime = Calendar.getInstance().getTime();
        String dateFormated = new SimpleDateFormat("yyyyMMdd_HHmm").format(currentTime);
        String moviname = "Motion_" + dateFormated;

        File output = Kessi_Utils.getOutputDir(getApplicationContext());
        String name = output.getPath();
        File f = new File(name + "/" + moviname + ".mp4");
        save_async.setCallback(new Kessi_Save.SaveCallback() {
            Kessi_SaveActivity owner = Kessi_SaveActivity.this;

            @Override
            public void onProgress(int percent) {
                if (returnResults) {
                    Kessi_Util util = Kessi_Util.getUtil();
                }
            }

            @Override
            public void onComplete(File file) {
                owner.save_async = null;
                Intent intent = new Intent(getApplicationContext(), Kessi_MotionViewActivity.class);
                // The viewer reads the finished file's absolute path from the "videourl" extra.
                intent.putExtra("videourl", file.getAbsolutePath());
                startActivity(intent);

                finish();
            }

            @Override
            public void onError(final String error) {
                // runOnUiThread posts the toast to the main thread, so it can show even when the
                // error is reported from another thread.
                owner.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Kessi_SaveActivity.this, error, Toast.LENGTH_LONG).show();
                    }
                });
                // let the user leave and rotate again after a failed export
                owner.setFinishOnTouchOutside(true);
                owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            @Override
            public void onStep(int step) {
            }
        });

        Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.lupa_mask, null);

        // Path and watermark are passed as the task's execute arguments; fps and resolution come
        // from the project set above.
        save_async.execute(f.getPath(), watermark);
    }

    /**
     * Whatever this returns is what getLastCustomNonConfigurationInstance gives the next instance;
     * it is null when no export was started.
     */
    public Object retainSaveTask() {
        if (save_async != null)
            save_async.cancel();
        return save_async;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return retainSaveTask();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, and the screen is kept on while the export dialog is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.kessi_save_motion);
        getSupportActionBar().hide();
        loadAds();

        pop_save=findViewById(R.id.pop_save);
        pop_save.setVisibility(View.VISIBLE);
        int popWidth=getResources().getDisplayMetrics().widthPixels*760/1080;
        int popHeight=getResources().getDisplayMetrics().heightPixels*730/1920;
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(popWidth,popHeight);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        pop_save.setLayoutParams(lp);

        btnExport = findViewById(R.id.btnExport);
        int btnWidth=getResources().getDisplayMetrics().widthPixels*450/1080;
        int btnHeight=getResources().getDisplayMetrics().heightPixels*100/1920;
        RelativeLayout.LayoutParams btnLp=new RelativeLayout.LayoutParams(btnWidth,btnHeight);
        btnLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        btnExport.setLayoutParams(btnLp);

        // The Kessi_Util singleton is created only once and reused by later instances.
        if (Kessi_Util.getUtil() == null) {
            Kessi_Util.initUtil(this);
        }

        // The caller must put a project under key, or getId fails; the parcel only supplies the
        // id, and the stored copy from the database replaces it.
        projecto = getIntent().getParcelableExtra(key);
        projecto = dbHelper.loadProject(projecto.getId());

        projecto.attach(this, dbHelper);

        TextView txt1 = findViewById(R.id.txt1);
        txt1.setTypeface(Typeface.createFromAsset(getAssets(), "font.otf"));

        txTempoSave = findViewById(R.id.txTempoSave);
        txTempoSave.setTypeface(Typeface.createFromAsset(getAssets(), "font.otf"));
        txTempoSave.setText(Kessi_Tools_control.vid_sec + " Seconds");

        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        projecto.getFps();

        seekResolution = findViewById(R.id.seekResolution);
        // Progress 0 to 480 stands for heights 600 to 1080.
        seekResolution.setMax(maxResolution - minResolution);

        txResoltionDisp = findViewById(R.id.txResoltionDisp);
        txResoltionDisp.setTypeface(Typeface.createFromAsset(getAssets(), "font.otf"));

        txtResolution = findViewById(R.id.txtResolution);
        txtResolution.setTypeface(Typeface.createFromAsset(getAssets(), "font.otf"));

        seekResolution.setOnSeekBarChangeListener(new onSeekResolution(this));

        // Longest side capped at 1080 and rounded up to even, e.g. 721x500 gives 722 and 1920x1080
        // gives 1080.
        sizeValue = Math.min(Math.max(projecto.getHeight(), projecto.getWidth()), maxResolution);
        sizeValue = sizeValue % 2 == 0 ? sizeValue : sizeValue + 1;

        onClick onClick = new onClick(this);
        int res=projecto.getResolution();

        if (res>resol)
        {
            // Moving to 1, then 2, then the target makes the listener run with the target value
            // whatever the bar held before, so the label and project resolution are refreshed.
            // setProgress clamps, so a stored resolution below 600 goes to progress 0 and becomes
            // 600.
            seekResolution.setProgress(1);
            seekResolution.setProgress(2);

            seekResolution.setProgress(res-minResolution);

            btnExport.setOnClickListener(onClick);

            setFinishOnTouchOutside(true);

            // Picks up a task handed over by the previous instance; if it is still running,
            // outside touches stay disabled and the task is resumed.
            Kessi_Save rt = (Kessi_Save) getLastCustomNonConfigurationInstance();
            if (rt != null) {
                save_async = rt;
                save_async.attach(this);
                if (save_async.isRunning()) {
                    setFinishOnTouchOutside(false);
                    save_async.resume();
                }
            }
        }
        else
        {
            // Same steps as the branch above, for resolutions at or below resol.
            seekResolution.setProgress(1);
            seekResolution.setProgress(2);

            seekResolution.setProgress(res-minResolution);

            btnExport.setOnClickListener(onClick);

            setFinishOnTouchOutside(true);

            Kessi_Save rt = (Kessi_Save) getLastCustomNonConfigurationInstance();
            if (rt != null) {
                save_async = rt;
                save_async.attach(this);
                if (save_async.isRunning()) {
                    setFinishOnTouchOutside(false);
                    save_async.resume();
                }
            }
        }

        loadColors(false);
    }

    /**
     * Keeps the project's resolution and the size label in step with the bar; the database write
     * waits until the user lets go.
     */
    class onSeekResolution implements SeekBar.OnSeekBarChangeListener {
        final Kessi_SaveActivity acti;

        onSeekResolution(Kessi_SaveActivity acti) {
            this.acti = acti;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            // Progress 240 gives 600 + round(240 / 480 * 480) = 840; progress 241 gives 841, which
            // is bumped to 842 below.
            int newheight = minResolution+(Math.round((i / (float) seekBar.getMax()) * (maxResolution - minResolution)));

            if (newheight % 2 != 0) {
                newheight += 1;
            }

            // The height becomes the longer side: a 1920x1080 project at 840 shows "840x473",
            // since 840 * 1080 / 1920 = 472.5 rounds up; a 1080x1920 one shows "473 x 840".
            acti.txResoltionDisp.setText(acti.projecto.getWidth() > acti.projecto.getHeight() ?
                    newheight + "x" + Math.round(newheight * ((float) acti.projecto.getHeight() / (float) acti.projecto.getWidth())) :
                    Math.round(newheight * ((float) acti.projecto.getWidth() / (float) acti.projecto.getHeight())) + " x " + newheight);
            acti.updateSizeValue(newheight);
            acti.projecto.setResolution(newheight);


        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only user drags are persisted here; the programmatic setProgress calls in onCreate
            // change the project in memory without saving it.
            acti.projecto.save(acti.dbHelper);
        }
    }

    class onClick implements View.OnClickListener {
        final Kessi_SaveActivity activity;

        onClick(Kessi_SaveActivity act) {
            activity = act;
        }

        @Override
        public void onClick(View v) {

            // The popup is hidden before the export starts; startSave(false) means onProgress does
            // nothing for this export.
            pop_save.setVisibility(View.GONE);
            activity.startSave(false);

        }
    }

    public void loadAds() {
        // Initializes the ads SDK with the app id from resources, loads the banner, and logs load
        // success or the error code.
        MobileAds.initialize(this, getResources().getString(R.string.admobid));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.e("Success", "Success");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.e("fail", "fail" + errorCode);

            }
        });

        loadInterstitial();
    }


    AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * The interstitial is shown as soon as it loads, so it can appear over the export dialog at
     * any point after onCreate; its other callbacks do nothing.
     */
    public  void  loadInterstitial()
    {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.intrid));

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();

            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }
        });
    }

    /**
     * Only defers to the base class; the export task's handoff happens in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
