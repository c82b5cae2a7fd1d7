/*
 * Lists the PDFs of the default folder and lets the user check two or three of them. The checked
 * files are uploaded, in the order of the adapter's checked list, through ConversionActivity. When
 * the result has downloaded, the screen simply closes.
 */
package com.example.magictools;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

import app.listeners.FileListAdapter;
import files.FileUtils;
import state.AppState;

/**
 * Merges 2 or 3 PDFs of the downloads folder, in the order they are checked (below Android 11,
 * where the system picker is not used).
 */
public class MergePdfActivity extends ConversionActivity {
    public final JSONArray files = new JSONArray();
    public final ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
    public FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merge_pdf);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Each JSON object in files carries file_path and file_name. merge maps checked list
        // positions back into files by index, so rows must stay in the same order as files.
        FileUtils.listFiles(AppState.PATH_DEFAULT, "pdf", files);
        FileUtils.buildEntries(rows, files, R.drawable.ic_file);
        adapter = new FileListAdapter(this, rows);
        ListView list = findViewById(R.id.merge_list);
        list.setAdapter(adapter);
        Button merge = findViewById(R.id.btn_merge);
        merge.setOnClickListener(view -> merge());
    }

    public void merge() {
        int count = adapter.checkedPositionList.size();
        // Fewer than two or more than three checked files show a toast, and nothing is uploaded.
        if (count < 2 || count > 3) {
            Toast.makeText(this, "请选择2到3个pdf文件", Toast.LENGTH_LONG).show();
            return;
        }
        List<InputStream> streams = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try {
            for (Object position : adapter.checkedPositionList) {
                // A missing key or an unreadable file aborts the whole merge with a toast.
                streams.add(new FileInputStream(files.getJSONObject((Integer) position).getString("file_path")));
                names.add(files.getJSONObject((Integer) position).getString("file_name"));
            }
        } catch (IOException | org.json.JSONException e) {
            Toast.makeText(this, "文件读取失败", Toast.LENGTH_LONG).show();
            return;
        }
        // The upload uses the REQ_MERGE code, the "pdf2doc" path segment and no query.
        upload(AppState.REQ_MERGE, "pdf2doc", "", streams, names);
    }

    @Override
    protected void onResultFile(String path) {
        finish();
    }
}
