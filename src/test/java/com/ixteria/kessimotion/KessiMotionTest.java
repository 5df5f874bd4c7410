/*
 * Robolectric tests that drive the app's screens end to end. The first goes from the splash,
 * through picking pictures, to the export screen, checks the mp4 it writes pixel by pixel, and
 * ends at playback. Others check the export screen's resolution label and a stored slider change,
 * the error path for a missing frame file, and an export that carries on after its screen is
 * recreated. Helpers write solid-colour pictures, open the next started screen, and store a
 * project and open the export screen on it. Another helper waits for the background export while
 * running the main looper.
 */
package com.ixteria.kessimotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixteria.kessimotion.kessi_DataView.Kessi_DataBaseHelper;
import com.ixteria.kessimotion.kessi_support.Kessi_Projecto;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KessiMotionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a 320x240 PNG of one colour into app storage and returns its file URI, which the
     * start screen then opens through the content resolver.
     */
    private Uri picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Takes the next started intent, checks which class it targets, and builds that screen from
     * the same intent, so it gets the extras the app sent.
     */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The project is saved first because the parcel carries only its id; fps 10 and resolution 840
     * are fixed here.
     */
    private ActivityController<Kessi_SaveActivity> exportScreen(int width, int height, List<String> frames) {
        Kessi_Projecto projecto = new Kessi_Projecto(0, width, height, 10, 840, frames);
        projecto.save(Kessi_DataBaseHelper.getInstance(app));
        return Robolectric.buildActivity(Kessi_SaveActivity.class,
                new Intent().putExtra(Kessi_SaveActivity.key, projecto)).setup();
    }

    /** Idles the main thread until the export has finished the screen or failed. */
    private void awaitExport(Activity save) throws InterruptedException {
        // Waits up to 600 rounds of 50 ms, about 30 seconds. Idling the main looper lets callbacks
        // posted to it run, and a finishing screen or any toast ends the wait early.
        for (int i = 0; i < 600 && !save.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void picturesPickedAfterTheSplashBecomeAWatermarkedFilm() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Kessi_SplashActivity.class, launch).setup().get();
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // The icon's width scales with the screen: 323 pixels for every 1080 pixels of screen
        // width.
        assertEquals(screenWidth * 323 / 1080, splash.findViewById(R.id.icon).getLayoutParams().width);
        // After 2 seconds of main-looper time the splash has finished and started the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(splash.isFinishing());

        Activity start = next(Kessi_StartMotionActivity.class);
        ClipData clip = ClipData.newRawUri("", picture("red.png", Color.RED));
        clip.addItem(new ClipData.Item(picture("blue.png", Color.BLUE)));
        clip.addItem(new ClipData.Item(picture("green.png", Color.GREEN)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The cancelled round must start nothing, which the assertNull at the top of the OK round
        // checks; only the OK result opens the export screen.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            assertNull(shadowOf(app).getNextStartedActivity());
            start.findViewById(R.id.btnStart).performClick();
            Intent pick = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT + " image/* true", pick.getAction() + " " + pick.getType()
                    + " " + pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            shadowOf(start).receiveResult(pick, result, picked);
        }
        Activity save = next(Kessi_SaveActivity.class);
        // Three pictures at 10 fps give the 0.3 seconds the start screen stored.
        assertEquals("0.3 Seconds", text(save, R.id.txTempoSave));
        assertEquals("600x450", text(save, R.id.txResoltionDisp));

        save.findViewById(R.id.btnExport).performClick();
        awaitExport(save);
        assertTrue(save.isFinishing());
        Activity view = next(Kessi_MotionViewActivity.class);
        String path = view.getIntent().getStringExtra("videourl");
        // The film's name is Motion_ followed by eight digits, an underscore, four digits and
        // .mp4.
        assertTrue(path.matches(".*/Motion_\\d{8}_\\d{4}\\.mp4"));
        VideoView videoView = view.findViewById(R.id.videoView);
        assertEquals(path, shadowOf(videoView).getVideoPath());
        assertTrue(videoView.isPlaying());

        // Red, blue and green (luma 76, 14, 147) at 10 fps, 600 on the longer side, and the yellow
        // watermark (luma 218) in the corner.
        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(path)));
        // Three frames at 10 fps last 0.3 seconds.
        assertEquals(0.3, grab.getVideoTrack().getMeta().getTotalDuration(), 0.01);
        for (int luma : new int[]{76, 14, 147}) {
            Picture frame = grab.getNativeFrame();
            assertEquals(600 * 450, frame.getCroppedWidth() * frame.getCroppedHeight());
            // Adding 128 brings jcodec's signed samples into the range 0 to 255. Row 200, column
            // 300 lies inside the picture and away from the watermark, and 6 levels of tolerance
            // allow for compression.
            assertEquals(luma, frame.getPlaneData(0)[200 * frame.getWidth() + 300] + 128, 6);
            // Row 440, column 590 of a 600x450 frame lies in the bottom-right corner, where the
            // watermark is drawn.
            assertEquals(218, frame.getPlaneData(0)[440 * frame.getWidth() + 590] + 128, 6);
        }
    }

    @Test
    public void resolutionLabelFollowsOrientationAndADragIsStored() {
        List<String> frames = Collections.emptyList();
        // A portrait and a landscape project at resolution 840 get differently formatted labels.
        assertEquals("473 x 840", text(exportScreen(1080, 1920, frames).get(), R.id.txResoltionDisp));

        Activity landscape = exportScreen(1920, 1080, frames).get();
        assertEquals("840x473", text(landscape, R.id.txResoltionDisp));
        SeekBar seek = landscape.findViewById(R.id.seekResolution);
        seek.setProgress(480);
        // The listener is called directly because setProgress alone doesn't run the stop-tracking
        // callback.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Reopening from the same intent reloads the project by its id, so the new label shows the
        // value stored by the drag.
        Activity reopened = Robolectric.buildActivity(Kessi_SaveActivity.class, landscape.getIntent()).setup().get();
        assertEquals("1080x608", text(reopened, R.id.txResoltionDisp));

        // The banner's listener hears the ads stand-in's "no fill".
        assertEquals("fail3", ShadowLog.getLogsForTag("fail").get(0).msg);
    }

    @Test
    public void missingFrameEndsInTheErrorToastAndFreesTheScreen() throws Exception {
        // gone.png is never written, so decoding the first frame fails.
        Activity save = exportScreen(320, 240, Arrays.asList("gone.png")).get();
        save.findViewById(R.id.btnExport).performClick();
        awaitExport(save);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Frame 1"));
        // After the failure, the screen's orientation follows the sensor again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, save.getRequestedOrientation());
        // No playback screen is started after a failed export.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void exportGoesOnInTheRecreatedScreen() throws Exception {
        picture("red.png", Color.RED);
        // All ten frames name the same red picture written just above.
        ActivityController<Kessi_SaveActivity> controller = exportScreen(320, 240, Collections.nCopies(10, "red.png"));
        Activity save = controller.get();
        save.findViewById(R.id.btnExport).performClick();
        // The recreated screen holds an export object in its save_async field.
        assertNotNull(ReflectionHelpers.getField(controller.recreate().get(), "save_async"));
        awaitExport(save);
        // The playback screen receives the path of a file that exists.
        assertTrue(new File(next(Kessi_MotionViewActivity.class).getIntent().getStringExtra("videourl")).isFile());
    }
}
