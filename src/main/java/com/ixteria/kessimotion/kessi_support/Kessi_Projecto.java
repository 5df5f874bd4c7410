/*
 * Holds one project's size, fps, resolution and ordered frame file names. Once attach has set a
 * context's storage folder, it can resolve those names to files there. save stores the project
 * through the database helper and keeps the id it returns, so a new project with id 0 takes its
 * row id. As a Parcelable it carries only that id, so a copy read from a parcel has zero sizes and
 * no frame list until it is loaded again.
 */
package com.ixteria.kessimotion.kessi_support;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixteria.kessimotion.kessi_DataView.Kessi_DataBaseHelper;

import java.io.File;
import java.util.List;

/**
 * A stop-motion project; its frames are file names in the app's storage.
 */
public class Kessi_Projecto implements Parcelable {

    private long id;
    private final int width;
    private final int height;
    private final int fps;
    private int resolution;
    private final List<String> frames;
    /**
     * Null until attach is called; getFrame joins it with a frame name.
     */
    private File dir;

    public Kessi_Projecto(long id, int width, int height, int fps, int resolution, List<String> frames) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.resolution = resolution;
        this.frames = frames;
    }

    public long getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public List<String> getFrames() {
        return frames;
    }

    /**
     * Frames are then found in this context's storage.
     */
    public void attach(Context context, Kessi_DataBaseHelper dbHelper) {
        dir = context.getFilesDir();
    }

    /**
     * The index follows the list's order, which is the film's frame order; an index out of range
     * throws.
     */
    public File getFrame(int index) {
        return new File(dir, frames.get(index));
    }

    public void save(Kessi_DataBaseHelper dbHelper) {
        // After an insert, the id 0 becomes the new row id, so a second save updates the same row.
        id = dbHelper.saveProject(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Only the id travels: the receiving screen reloads the project.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    public static final Creator<Kessi_Projecto> CREATOR = new Creator<Kessi_Projecto>() {
        @Override
        public Kessi_Projecto createFromParcel(Parcel in) {
            // Only the id is read, matching writeToParcel; the other numbers are zero and frames
            // is null.
            return new Kessi_Projecto(in.readLong(), 0, 0, 0, 0, null);
        }

        @Override
        public Kessi_Projecto[] newArray(int size) {
            return new Kessi_Projecto[size];
        }
    };
}
