/*
 * Turns a project's frame files into an mp4 with jcodec's AndroidSequenceEncoder on a new thread.
 * The caller sets fps, resolution, preview and the callback, then calls execute. encode decodes
 * each frame, scales it so its longer side equals the resolution, draws the watermark in the
 * bottom-right corner and encodes the result. cancel and resume share this object's lock with the
 * loop so it can be held between frames. Every callback runs on the encoding thread.
 */
package com.ixteria.kessimotion.kessi_controllers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ixteria.kessimotion.kessi_support.Kessi_Projecto;

import org.jcodec.api.android.AndroidSequenceEncoder;

import java.io.File;

/**
 * Renders the frames of a project, scaled and watermarked, into an mp4 on a background thread.
 */
public class Kessi_Save {

    /**
     * onStep gets the number of frames done, and onProgress gets a percentage only in preview
     * mode; a run ends by calling onComplete or onError.
     */
    public interface SaveCallback {
        void onProgress(int percent);

        void onComplete(File file);

        void onError(String error);

        void onStep(int step);
    }

    private Activity activity;
    private final Kessi_Projecto projecto;
    private int fps;
    private int resolution;
    private boolean preview;
    private SaveCallback callback;
    /**
     * Volatile because the encoding thread clears it while other threads read it through
     * isRunning.
     */
    private volatile boolean running;
    /**
     * Read and written only under this object's lock, here and in the loop's wait.
     */
    private boolean paused;

    public Kessi_Save(Activity activity, Kessi_Projecto projecto) {
        this.activity = activity;
        this.projecto = projecto;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setCallback(SaveCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the held activity; the running thread and the callback are left as they are.
     */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Pauses the export before its next frame, until resume.
     */
    public synchronized void cancel() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        // notifyAll wakes the encoding thread from its wait so it rechecks the flag and goes on.
        notifyAll();
    }

    public void execute(final String path, final Bitmap watermark) {
        // Set before the thread starts, so isRunning is already true when execute returns.
        running = true;
        new Thread(() -> encode(new File(path), watermark)).start();
    }

    private void encode(File file, Bitmap watermark) {
        try {
            AndroidSequenceEncoder encoder = AndroidSequenceEncoder.createSequenceEncoder(file, fps);
            int count = projecto.getFrames().size();
            for (int i = 0; i < count; i++) {
                synchronized (this) {
                    // Waiting in a loop rather than once makes the thread recheck the flag after a
                    // spurious wakeup or a new pause.
                    while (paused) {
                        wait();
                    }
                }
                Bitmap frame = BitmapFactory.decodeFile(projecto.getFrame(i).getPath());
                if (frame == null) {
                    // A missing or undecodable file stops the run; the message counts frames from
                    // 1, so index 0 reads "Frame 1".
                    throw new IllegalStateException("Frame " + (i + 1) + " can't be read");
                }
                // Example: resolution 600 and a 320x240 frame give a scale of 1.875, so 320
                // becomes 600 and 240 becomes 450.
                float scale = resolution / (float) Math.max(frame.getWidth(), frame.getHeight());
                // Rounding half the size and doubling it keeps each side even: 1080 at scale
                // 0.4375 is 472.5, half of that is 236.25, and the result is 472.
                int width = Math.round(frame.getWidth() * scale / 2) * 2;
                int height = Math.round(frame.getHeight() * scale / 2) * 2;
                Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(out);
                canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
                // The watermark is drawn at its own size, placed so its bottom-right corner meets
                // the frame's.
                canvas.drawBitmap(watermark, width - watermark.getWidth(), height - watermark.getHeight(), null);
                encoder.encodeImage(out);
                callback.onStep(i + 1);
                if (preview) {
                    // Integer percent; for example, 3 frames report 33, 66 and 100.
                    callback.onProgress((i + 1) * 100 / count);
                }
            }
            // finish writes the remaining encoded data and the container, and without it the mp4
            // isn't complete.
            encoder.finish();
            running = false;
            callback.onComplete(file);
        } catch (Exception e) {
            // Any failure, including an unreadable frame, clears running and reports its message.
            running = false;
            callback.onError("Export failed: " + e.getMessage());
        }
    }
}
