/*
 * Base screen for one server conversion job. A subclass picks or lists files, and upload sends
 * them as streams with their names. AppState then polls the job status, and resultHandler reacts
 * to the messages that ApiClient and the polling post. A "success" status starts the download of
 * the result code; the download-done message stores resultPath, closes the progress dialog and
 * hands the path to the subclass's onResultFile. Both dialogs are built in onCreate, so subclasses
 * must call super.onCreate before any upload can run.
 */
package com.example.magictools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zhongjh.albumcamerarecorder.settings.AlbumSetting;
import com.zhongjh.albumcamerarecorder.settings.GlobalSetting;
import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.LocalFile;
import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.listeners.DismissClickListener;
import app.stat.ActivityTracker;
import app.stat.ApiClient;
import files.FileUtils;
import state.AppState;

/**
 * A screen that uploads files for one server job and gets its result back as ScanFilePage does:
 * upload, poll the status with a progress dialog, download, then onResultFile.
 */
public abstract class ConversionActivity extends AppCompatActivity {
    public ProgressDialog progressDialog;
    public AlertDialog timeoutDialog;
    /** The downloaded result, "" until it is here. */
    public String resultPath = "";

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Every
     * message kind passes through here, and any exception, such as unparsable JSON or a missing
     * key, is only printed, so the dialogs stay as they were.
     */
    @SuppressLint("HandlerLeak")
    public final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Message 0 carries a status JSON as the "result" string of its bundle. "waiting"
                // changes nothing, so polling continues; "success" starts the download; any other
                // state closes the dialog and clears AppState.
                if (msg.what == 0) {
                    JSONObject status = new JSONObject(msg.getData().getString("result"));
                    String state = status.getString("status");
                    if (state.equals("success")) {
                        String code = status.getString("code");
                        // The download reports back to this same handler, which later receives
                        // MSG_DOWNLOAD_DONE with the local path as obj.
                        ApiClient.downloadFile(String.format("%s/downloadfile/%s", AppState.BASE_URL, code), resultHandler);
                        AppState.saveCode(code);
                    } else if (!state.equals("waiting")) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppState.clearState();
                    }
                } else if (msg.what == AppState.MSG_PROGRESS) {
                    // The progress text appends obj when it is present and "..." when obj is null.
                    progressDialog.setMessage(String.format("大约3分钟，处理中 %s", msg.obj == null ? "..." : msg.obj));
                } else if (msg.what == AppState.MSG_TIMEOUT) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    timeoutDialog.show();
                } else if (msg.what == AppState.MSG_DOWNLOAD_DONE) {
                    // The path is stored before onResultFile runs, so buttons that read
                    // resultPath, such as open or save, work from this point on.
                    resultPath = msg.obj.toString();
                    AppState.setStatus(1);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    onResultFile(resultPath);
                } else {
                    // Any other message, such as the upload reply, is only logged.
                    Log.d("@@@upload_reply", String.valueOf(msg.getData().getString("result")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** The job's result has been downloaded to path. */
    protected abstract void onResultFile(String path);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("处理中...");
        progressDialog.setCancelable(false);
        // Because the dialog is not cancelable, only its negative button closes it.
        timeoutDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warn)
                .setTitle("提示：任务处理超时~~")
                .setMessage("1.请重新上传文件\n2.调整文件大小")
                .setNegativeButton("关闭", new DismissClickListener())
                .create();
        timeoutDialog.setCancelable(false);
    }

    /** Uploads the files for job code under the key FILE_PREFIX_code, then polls its status. */
    public final void upload(int code, String path, String query, List<InputStream> streams, List<String> names) {
        // For code 3 and path "multifile", the URL is BASE_URL/multifile/3/FILE_PREFIX_3 followed
        // by the query, which starts with "?" when it is non-empty.
        String key = AppState.FILE_PREFIX + "_" + code;
        AppState.setFileName(key);
        ApiClient.uploadFiles(code, resultHandler, String.format("%s/%s/%s/%s%s", AppState.BASE_URL, path, code, key, query), streams, names);
        // Polling starts right after the upload call returns and posts its status, progress and
        // timeout messages to resultHandler.
        AppState.startPolling(resultHandler, progressDialog);
    }

    /** Opens the picker for up to max pictures; the result comes back under code. */
    public final void pickImages(int code, int max) {
        // The picker result comes back to the subclass's onActivityResult under code, where
        // subclasses call uploadPicked.
        GlobalSetting setting = MultiMediaSetting.from(this).choose(MimeType.ofAll());
        setting.albumSetting(new AlbumSetting(false).mimeTypeSet(MimeType.ofAll()).countable(true).originalEnable(true).maxOriginalSize(10));
        setting.allStrategy(new SaveStrategy(true, FileUtils.AUTHORITY, "com.example.magictools"))
                .maxSelectablePerMediaType(null, max, 0, 0, 0, 0, 0).forResult(code);
    }

    /** Uploads the pictures of a picker result to /multifile for job code; false when none was picked. */
    public final boolean uploadPicked(int code, Intent data, String query) {
        List<LocalFile> picked = MultiMediaSetting.obtainLocalFileResult(data);
        if (picked.isEmpty()) {
            Toast.makeText(this, "请选择正确的文件！", Toast.LENGTH_LONG).show();
            return false;
        }
        List<InputStream> streams = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // If any picked file cannot be opened, nothing is uploaded and the method returns false.
        try {
            for (LocalFile file : picked) {
                streams.add(new FileInputStream(file.getPath()));
                names.add(FileUtils.getFileName(this, file.getUri()));
            }
        } catch (IOException e) {
            Toast.makeText(this, "文件读取失败", Toast.LENGTH_LONG).show();
            return false;
        }
        upload(code, "multifile", query, streams, names);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation closes the screen, and every item is reported as handled, so the
        // superclass never sees a menu selection.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // ActivityTracker is notified on every pause and resume, before the superclass call.
        ActivityTracker.onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        ActivityTracker.onActivityResume(this);
        super.onResume();
    }
}
