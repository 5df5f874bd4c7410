package com.ixteria.kessimotion.kessi_controllers;

import android.content.Context;

import java.io.File;

public class Kessi_Utils {

    /**
     * Folder of the exported films, made if missing.
     */
    public static File getOutputDir(Context context) {
        File dir = new File(context.getFilesDir(), "Motion");
        dir.mkdirs();
        return dir;
    }
}
