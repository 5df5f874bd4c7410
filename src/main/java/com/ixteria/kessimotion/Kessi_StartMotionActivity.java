/*
 * Lets the user pick one or more images, copies each into app storage as a PNG, saves the copies
 * as a new project and opens the export screen with it. The button only launches the picker;
 * onActivityResult does all the work once it returns, and also sets the shared static film length
 * on Kessi_Tools_control before Kessi_SaveActivity starts.
 */
package com.ixteria.kessimotion;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ixteria.kessimotion.kessi_DataView.Kessi_DataBaseHelper;
import com.ixteria.kessimotion.kessi_controllers.Kessi_Tools_control;
import com.ixteria.kessimotion.kessi_support.Kessi_Projecto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Start screen: the pictures picked become a new project, opened on the export screen.
 */
public class Kessi_StartMotionActivity extends Activity {

    /**
     * Request code that onActivityResult checks to recognise the picker's answer.
     */
    private static final int PICK_PICTURES = 1;
    /**
     * Frame rate stored in the project and used to work out the film length.
     */
    private static final int FPS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kessi_start_motion);
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_PICTURES);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PICTURES || resultCode != RESULT_OK || data == null) {
            return;
        }
        ClipData clip = data.getClipData();
        // A multiple pick arrives as ClipData; a single pick may come only through getData, so it
        // counts as one item.
        int count = clip != null ? clip.getItemCount() : 1;
        try {
            // Copied as PNG files into the app's storage, in the picked order.
            List<String> frames = new ArrayList<>();
            Bitmap picture = null;
            for (int i = 0; i < count; i++) {
                Uri uri = clip != null ? clip.getItemAt(i).getUri() : data.getData();
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    picture = BitmapFactory.decodeStream(in);
                }
                // The timestamp keeps names apart across picks, and the index keeps them apart
                // within one pick.
                String name = "frame_" + System.currentTimeMillis() + "_" + i + ".png";
                try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                frames.add(name);
            }
            // Width and height come from the last picture decoded, so every frame gets that size.
            Kessi_Projecto projecto = new Kessi_Projecto(0, picture.getWidth(), picture.getHeight(), FPS,
                    Kessi_SaveActivity.minResolution, frames);
            projecto.save(Kessi_DataBaseHelper.getInstance(getApplicationContext()));
            // Film length in seconds: for example, 25 pictures at 10 fps give 2.5.
            Kessi_Tools_control.vid_sec = count / (float) FPS;

            startActivity(new Intent(this, Kessi_SaveActivity.class).putExtra(Kessi_SaveActivity.key, projecto));
        } catch (Exception e) {
            Toast.makeText(this, "Can't read the pictures: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
