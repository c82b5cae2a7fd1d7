/*
 * Lets the user pick up to nine pictures and uploads them with no query through
 * ConversionActivity. The downloaded document opens as soon as it arrives, and the open button
 * reopens it later.
 */
package com.example.magictools;

import android.content.Intent;
import android.os.Bundle;

import app.stat.DensityUtils;
import state.AppState;

/**
 * Turns pictures of text into a Word document and opens it.
 */
public class ShowImgToWordActivity extends ConversionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_to_word);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.btn_pick_images).setOnClickListener(view -> pickImages(AppState.REQ_IMG_TO_WORD, 9));
        findViewById(R.id.btn_open_result).setOnClickListener(view -> {
            // resultPath is empty before any download, so until then the button does nothing.
            if (!resultPath.isEmpty()) {
                DensityUtils.openFile(getApplicationContext(), resultPath);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppState.REQ_IMG_TO_WORD && resultCode == RESULT_OK) {
            uploadPicked(requestCode, data, "");
        }
    }

    @Override
    protected void onResultFile(String path) {
        DensityUtils.openFile(getApplicationContext(), path);
    }
}
