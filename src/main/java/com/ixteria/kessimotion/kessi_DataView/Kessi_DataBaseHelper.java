/*
 * Keeps projects in a single SQLite table and turns rows into Kessi_Projecto objects and back. A
 * shared instance is made on first request, and SQLiteOpenHelper opens the database when it is
 * first used. saveProject writes a project and gives back its row id. loadProject reads a project
 * back by that id, which is how a project passed between screens is rebuilt.
 */
package com.ixteria.kessimotion.kessi_DataView;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ixteria.kessimotion.kessi_support.Kessi_Projecto;

import java.util.Arrays;

/**
 * The app's database of projects; a project's frames are their file names in order, one a line.
 */
public class Kessi_DataBaseHelper extends SQLiteOpenHelper {

    private static Kessi_DataBaseHelper instance;

    private Kessi_DataBaseHelper(Context context) {
        super(context, "kessimotion.db", null, 1);
    }

    /**
     * May be called before the context is attached: the database is opened on first use.
     */
    public static synchronized Kessi_DataBaseHelper getInstance(Context context) {
        // Synchronized so concurrent callers share one helper; only the context of the first call
        // is kept.
        if (instance == null) {
            instance = new Kessi_DataBaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids start at 1, so id 0 can mark a project that isn't stored yet.
        db.execSQL("CREATE TABLE project (id INTEGER PRIMARY KEY AUTOINCREMENT, width INTEGER,"
                + " height INTEGER, fps INTEGER, resolution INTEGER, frames TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Kessi_Projecto loadProject(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT width, height, fps, resolution, frames"
                + " FROM project WHERE id = ?", new String[]{String.valueOf(id)})) {
            // Columns are read in the select's order and passed in the constructor's order; when
            // no row matches, the result is null. The try block closes the cursor.
            return c.moveToFirst() ? new Kessi_Projecto(id, c.getInt(0), c.getInt(1), c.getInt(2),
                    c.getInt(3), Arrays.asList(c.getString(4).split("\n"))) : null;
        }
    }

    /**
     * Inserts a new project (id 0) or updates a stored one; returns its id.
     */
    public long saveProject(Kessi_Projecto projecto) {
        ContentValues values = new ContentValues();
        values.put("width", projecto.getWidth());
        values.put("height", projecto.getHeight());
        values.put("fps", projecto.getFps());
        values.put("resolution", projecto.getResolution());
        values.put("frames", TextUtils.join("\n", projecto.getFrames()));
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
        if (projecto.getId() == 0) {
            return getWritableDatabase().insert("project", null, values);
        }
        // Only the row matching the id is changed, and the id itself stays the same.
        getWritableDatabase().update("project", values, "id = ?", new String[]{String.valueOf(projecto.getId())});
        return projecto.getId();
    }
}
