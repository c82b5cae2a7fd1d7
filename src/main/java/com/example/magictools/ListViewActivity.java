/*
 * Lists files of one extension from a chosen storage location, uploads the tapped file for
 * conversion, and follows the job until its result is downloaded. onCreate reads the request code
 * and file type from the intent and fills fileList and the adapter rows, and the radio group
 * rebuilds them for another location. A row tap uploads the file, shows a spinner and starts
 * ListTaskPollThread. resultHandler then handles upload replies, status replies under what 0,
 * progress text, timeouts and download completion; completion finishes the activity. Progress and
 * cancel flags live in AppState and are reset before each upload.
 */
package com.example.magictools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import files.FileUtils;

import app.listeners.DismissClickListener;
import app.listeners.ListTaskPollThread;

import app.stat.ActivityTracker;
import app.stat.ApiClient;

import state.AppState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewActivity extends AppCompatActivity {


    public ListView fileListView = null;
    public SimpleAdapter fileAdapter;
    public static AlertDialog confirmDialog;
    /**
     * Raw entries in list order; a tap on row p reads fileList[p], so this array must be rebuilt
     * together with fileEntries.
     */
    public JSONArray fileList = new JSONArray();
    /**
     * Backing list of fileAdapter, cleared and refilled in place so the same adapter object always
     * shows the current location.
     */
    public final ArrayList<HashMap<String, Object>> fileEntries = new ArrayList<>();
    /**
     * Static and reset to PATH_DEFAULT in each onCreate; it decides both how files are listed and
     * which upload method a tap uses.
     */
    public static String inputPath = AppState.PATH_DEFAULT;

    public ProgressDialog progressDialog;
    @SuppressLint("HandlerLeak")
    public final Handler resultHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Completion of the download started below: sets status 1 in AppState, closes the
            // spinner and finishes, returning to the previous screen.
            if (AppState.MSG_DOWNLOAD_DONE == msg.what) {
                Log.d("@@@更新图片地址", msg.obj.toString());
                AppState.setStatus(1);
                if (progressDialog.isShowing())  progressDialog.dismiss();
                finish();
            }else if (AppState.REQ_PDF_1 == msg.what
                    || AppState.REQ_PDF_2 == msg.what
                    || AppState.REQ_PDF_3 == msg.what
                    || AppState.REQ_PDF_4 == msg.what
                    || AppState.REQ_PDF_5 == msg.what
                    || AppState.REQ_PDF_6 == msg.what) {
                // 文件上传完成反馈
                try {
                    // An upload reply for any of the six request codes is only logged; the job's
                    // outcome arrives later as status replies under what 0.
                    String result = msg.getData().getString("result");
                    Log.d("@@@文件上传后返回", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (0 == msg.what) {
                // A status reply must be a JSON object with "status"; a missing key or bad JSON
                // throws into the catch and changes nothing. "success" also needs "code": code
                // abc123 gives BASE_URL/downloadfile/abc123, passed to ApiClient.downloadFile
                // along with this handler, and the code is saved in AppState.
                try {
                    String result = msg.getData().getString("result");
                    JSONObject resultJson = new JSONObject(result);
                    String resp_status = resultJson.getString("status");
                    Log.d("@@@fin_list_status", resp_status);
                    if (resp_status.equals("success")) {
                        String resp_code = resultJson.getString("code");
                        String downloadUrl = String.format("%s/downloadfile/%s", AppState.BASE_URL, resp_code);
                        ApiClient.downloadFile(downloadUrl, resultHandler);

                        // 保存 下载码
                        AppState.saveCode(resp_code);
                    } else if (!resp_status.equals("waiting")) {
                        Log.d("@@@fin_listview_kill", result);
                        if (progressDialog.isShowing())  progressDialog.dismiss();
                        AppState.clearState();
                    } else {
                        Log.d("@@@fin_listview_waiting", result);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }else if (AppState.MSG_TIMEOUT == msg.what) {
                Log.d("@@@fin_timeout", "timeout");
                if (progressDialog.isShowing())  progressDialog.dismiss();
                confirmDialog.show();  // 显示提示框
            }else if (AppState.MSG_PROGRESS == msg.what) {
                // A null obj shows "..."; a non-null obj is taken to be a String.
                String progressText = msg.obj == null ? "..." : (String) msg.obj;
                progressDialog.setMessage(String.format("大约3分钟，处理中 %s", progressText));
            }else {
                Log.e("listview消息类型错误", Integer.toString(msg.what));
            }
        }
    };

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        // 启用向上导航功能
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The user cannot dismiss this spinner, so no second file can be tapped while a job runs;
        // resultHandler closes it on success, failure or timeout.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("处理中...");
        progressDialog.setCancelable(false); // 不可通过点击取消
        // 任务处理超时提示框
        confirmDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.warn)
                .setTitle("提示：任务处理超时~~")//设置标题
                .setMessage("1.请重新上传文件\n2.调整文件大小")//设置显示的内容
                .setNegativeButton("关闭", new DismissClickListener())
                .create();
        confirmDialog.setCancelable(false); // 不允许通过点击空白处关闭对话框

        Intent intent = getIntent();
        // req_code arrives as a decimal string extra; a missing or non-numeric value makes
        // parseInt throw and onCreate fail. The value is reused for every upload from this screen.
        int reqCode = Integer.parseInt(intent.getStringExtra("req_code"));
        String extType = intent.getStringExtra("file_type");
        Log.d("list_view_req_code", Integer.toString(reqCode));
        inputPath = AppState.PATH_DEFAULT;
        Log.d("list_view_input_path", inputPath);
        fileEntries.clear();
        fileList = new JSONArray();
        // PATH_FIRST and PATH_SECOND are read through FileUtils.listFilesFromTree on Android 11
        // (API 30) and later; every other case, including PATH_DEFAULT, lists the path directly.
        // The tap handler makes the same choice when uploading.
        if (((inputPath.equals(AppState.PATH_FIRST) || inputPath.equals(AppState.PATH_SECOND)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)) {
            FileUtils.listFilesFromTree(getApplicationContext(), inputPath, fileList, extType);
        }else {
            FileUtils.listFiles(inputPath, extType, fileList);
        }
        // Turns the JSON entries into row maps with the file icon; the map keys must match the
        // from-array given to SimpleAdapter below.
        FileUtils.buildEntries(fileEntries, fileList, R.drawable.file);

        fileAdapter = new SimpleAdapter(
                getApplicationContext(),
                fileEntries,
                R.layout.file_item,
                new String[] {"file_pic", "file_name", "file_time", "file_size"},
                new int[] {R.id.file_image, R.id.file_name, R.id.file_date, R.id.file_size});
        fileListView = findViewById(R.id.file_list);
        fileListView.setAdapter(fileAdapter);

        fileListView.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Clears the AppState task flags before the upload, so a previous job's progress
                // or cancellation does not carry over.
                AppState.progress = 0.0;
                AppState.taskCancelled = false;
                AppState.taskDone = false;
                JSONObject jsonObject = fileList.getJSONObject(position);
                // Entries must hold String values for these keys or the cast throws; only
                // file_path is used, and the other two are logged.
                String fileOpt = (String) jsonObject.get("file_old_size");
                String fileName = (String) jsonObject.get("file_name");
                String filePath = (String) jsonObject.get("file_path");
                Log.d("pos_file_old_size", fileOpt);
                Log.d("pos_file_name", fileName);
                Log.d("pos_file_path", filePath);
                // An exception from either upload method lands in this inner catch before
                // progressDialog.show(), so a failed read leaves the list usable, with no spinner
                // and no poll thread.
                try {
                    if ((inputPath.equals(AppState.PATH_FIRST) || inputPath.equals(AppState.PATH_SECOND)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        uploadUriFile(ListViewActivity.this, getApplicationContext(), filePath, reqCode);
                    }else {
                        uploadLocalFile(ListViewActivity.this, getApplicationContext(), filePath, reqCode);
                    }

                    AppState.progress = 0.0;
                    AppState.taskCancelled = false;
                    AppState.taskDone = false;
                    progressDialog.show();

                    // 开启任务处理的不停刷新定时器
                    ListTaskPollThread loopThread = new ListTaskPollThread(ListViewActivity.this);
                    loopThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        RadioGroup radioGroup = findViewById(R.id.radio_group);
        // 开始 处理路径选择
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // 找到 3个按钮
            RadioButton rb0 = findViewById(R.id.radio0);
            RadioButton rb1 = findViewById(R.id.radio1);
            RadioButton rb2 = findViewById(R.id.radio2);
            // 三选一
            RadioButton checkedRadioButton = findViewById(checkedId);
            Log.d("Selected", checkedRadioButton.getText().toString());
            // Maps the three buttons to PATH_FIRST, PATH_SECOND and PATH_DEFAULT; an unknown id
            // keeps the previous path.
            if (rb0.getId() == checkedId)
                inputPath = AppState.PATH_FIRST;
            else if (rb1.getId() == checkedId)
                inputPath = AppState.PATH_SECOND;
            else if (rb2.getId() == checkedId)
                inputPath = AppState.PATH_DEFAULT;
            // fileList gets a fresh array while fileEntries is cleared in place, which keeps row
            // positions and JSON indexes aligned for the next tap.
            fileEntries.clear();
            fileList = new JSONArray();
            Log.d("input_path", inputPath);
            if ((inputPath.equals(AppState.PATH_FIRST) || inputPath.equals(AppState.PATH_SECOND)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                FileUtils.listFilesFromTree(getApplicationContext(), inputPath, fileList, extType);
            }else {
                FileUtils.listFiles(inputPath, extType, fileList);
            }
            FileUtils.buildEntries(fileEntries, fileList, R.drawable.file);
            // Setting the same adapter again makes the ListView redraw from the refilled
            // fileEntries.
            fileListView.setAdapter(fileAdapter);
        });

        // Counts only the listing made in onCreate; radio changes do not reach this line.
        Log.d("file_cnt", Integer.toString(fileList.length()));
    }

    // 通过 FileProvider 读取本地文件并上传到服务器
    public static void uploadLocalFile(ListViewActivity activity, Context context, String path, int reqCode) {
        // Uploads one file from a filesystem path. It wraps the file in a content Uri from this
        // app's FileProvider, opens a stream and names the job displayName_reqCode: report.pdf
        // with code 3 gives report.pdf_3 and BASE_URL/pdf2doc/3/report.pdf_3. The name is stored
        // in AppState, and the activity's resultHandler goes to the upload.
        try {
            File file = new File(path);

            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths; like every failure here, it is rethrown as IllegalStateException.
            Uri createdUri = FileProvider.getUriForFile(context, "com.mydomain.provider", file);

            ArrayList<InputStream> fileInputStreamList = new ArrayList<>();
            ArrayList<String> fileNameList = new ArrayList<>();

            DocumentFile currentUriDocumentFile = DocumentFile.fromSingleUri(context, createdUri);
            // The opened stream is handed to ApiClient.uploadFiles in a one-element list; this
            // method does not close it.
            InputStream stream = context.getContentResolver().openInputStream(createdUri);
            fileInputStreamList.add(stream);
            fileNameList.add(currentUriDocumentFile.getName());
            String displayName = FileUtils.getFileName(context, createdUri);
            String outputName = displayName + "_" + reqCode;

            // 把文件名称保存
            AppState.setFileName(outputName);
            String uploadUrl = String.format("%s/pdf2doc/%s/%s", AppState.BASE_URL, reqCode, outputName);
            // 只上传单个文件
            ApiClient.uploadFiles(reqCode, activity.resultHandler, uploadUrl, fileInputStreamList, fileNameList);

        } catch (Exception e) {
            // The caller shows the spinner and polls only for a file that went out.
            throw new IllegalStateException(e);
        }
    }

    // 通过 content Uri 读取文件并上传到服务器
    public static void uploadUriFile(ListViewActivity activity, Context context, String path, int reqCode) {
        // Same steps as uploadLocalFile, but FileUtils.toContentUri turns the path into a content
        // Uri, so no FileProvider is involved; used for PATH_FIRST and PATH_SECOND on Android 11
        // and later.
        try {
            Log.d("@@@上传文件路径_V2", path);
            String contentUri = FileUtils.toContentUri(path);
            Uri uri = Uri.parse(contentUri);

            ArrayList<InputStream> fileInputStreamList = new ArrayList<>();
            ArrayList<String> fileNameList = new ArrayList<>();

            DocumentFile currentUriDocumentFile = DocumentFile.fromSingleUri(context, uri);
            InputStream stream = context.getContentResolver().openInputStream(uri);
            fileInputStreamList.add(stream);
            fileNameList.add(currentUriDocumentFile.getName());
            String displayName = FileUtils.getFileName(context, uri);
            String outputName = displayName + "_" + reqCode;

            // 把文件名称保存
            AppState.setFileName(outputName);
            String uploadUrl = String.format("%s/pdf2doc/%s/%s", AppState.BASE_URL, reqCode, outputName);
            // 只上传单个文件
            ApiClient.uploadFiles(reqCode, activity.resultHandler, uploadUrl, fileInputStreamList, fileNameList);

        } catch (Exception e) {
            // The caller shows the spinner and polls only for a file that went out.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void onPause() {
        // Tracker calls run before the super lifecycle calls, both here and in onResume.
        ActivityTracker.onActivityPause(this);
        super.onPause();
    }

    @Override
    public final void onResume() {
        ActivityTracker.onActivityResume(this);
        super.onResume();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up finishes this activity instead of starting a new one; true is returned for every
        // item, so super never handles any menu item.
        if (item.getItemId() == android.R.id.home) {
            // 直接调用系统自带的 回退方法
            finish();
        }
        return true;
    }
}
