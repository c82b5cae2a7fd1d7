/*
 * Lets the user pick one photo and uploads it through the shared upload-and-poll flow of
 * ConversionActivity, with the selected background colour sent as a query parameter. It then shows
 * the downloaded picture and saves it on request. The colour is read only when the picker result
 * comes back, so changing it afterwards affects only the next upload.
 */
package com.example.magictools;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioGroup;

import app.stat.DensityUtils;
import state.AppState;

/**
 * Gives an ID photo another background colour (white, blue or red), shows it and saves it to the
 * gallery.
 */
public class ChangeBackground extends ConversionActivity {
    public RadioGroup colours;
    public ImageView resultImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_background);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        colours = findViewById(R.id.rg_colour);
        resultImage = findViewById(R.id.iv_result);
        findViewById(R.id.btn_pick_photo).setOnClickListener(view -> pickImages(AppState.REQ_BACKGROUND, 1));
        findViewById(R.id.btn_save_photo).setOnClickListener(view -> {
            // resultPath stays empty until a download finishes, so pressing save before then does
            // nothing.
            if (!resultPath.isEmpty()) {
                DensityUtils.saveImage(getApplicationContext(), resultPath);
            }
        });
    }

    /** The chosen background colour's name. */
    public String colour() {
        int checked = colours.getCheckedRadioButtonId();
        // Any checked id other than blue or red maps to white, including the case where nothing is
        // checked.
        return checked == R.id.rb_blue ? "blue" : checked == R.id.rb_red ? "red" : "white";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppState.REQ_BACKGROUND && resultCode == RESULT_OK) {
            // A red choice, for example, appends "?color=red" after the file key in the upload
            // URL.
            uploadPicked(requestCode, data, "?color=" + colour());
        }
    }

    @Override
    protected void onResultFile(String path) {
        resultImage.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
