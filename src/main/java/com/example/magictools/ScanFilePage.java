/*
 * Lets the user pick or capture files, uploads them to the server, waits for the processed result
 * and shows the downloaded image. The front-scan button opens the media picker with the scan
 * request code. That result reaches onActivityResult, which opens one stream per file and passes
 * them to ApiClient together with messageHandler. Upload replies, status replies, progress and
 * timeout signals and the finished download all arrive as messages on ResultHandler. The handler
 * dismisses progressDialog, shows timeoutDialog or stores resultPath, and the preview button opens
 * resultPath once it is set.
 */
package com.example.magictools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import app.stat.ActivityTracker;
import app.stat.ApiClient;
import app.stat.DensityUtils;

import com.zhongjh.albumcamerarecorder.settings.AlbumSetting;
import com.zhongjh.albumcamerarecorder.settings.CameraSetting;
import com.zhongjh.albumcamerarecorder.settings.GlobalSetting;
import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.LocalFile;
import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.listeners.DismissClickListener;

import state.AppState;

import org.json.JSONObject;

public class ScanFilePage extends AppCompatActivity {

    /**
     * Empty until a download finishes; while it is empty, the preview button does nothing.
     */
    public String resultPath = "";
    /**
     * Built in onCreate but never shown by this class; the handler dismisses it after a finished,
     * failed or timed-out job.
     */
    public ProgressDialog progressDialog;

    /**
     * Made in onCreate; each page's handler shows its own.
     */
    public AlertDialog timeoutDialog;

    // 定义Handler对象，重写handleMessage来处理消息
    @SuppressLint("HandlerLeak")
    public final ResultHandler messageHandler = new ResultHandler();

    /**
     * Receives the decoded download. A file that BitmapFactory cannot decode yields a null bitmap,
     * which clears the image.
     */
    public ImageView resultImage;
    
    /**
     * 处理顶部导航栏返回按钮点击事件
     * 
     * @param item 被点击的菜单项
     * @return 是否处理了点击事件
     */
    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item, so no menu selection reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        //上传采集处理结果
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the scan request code are handled; a cancelled pick does nothing.
        if ((resultCode == RESULT_OK)
                && (AppState.SCAN_REQUEST_CODE == requestCode)) {
            // Any exception in this block is logged and the user is told the file could not be read.
            try {
                // A null list, or a file that cannot be opened, throws inside the try and ends in
                // the read-failure toast.
                List<LocalFile> mSelectedCollection  = MultiMediaSetting.obtainLocalFileResult(data);
                if(mSelectedCollection.size() == 0){
                    Toast.makeText(getApplicationContext(), "请选择正确的文件！", Toast.LENGTH_LONG).show();
                    return;
                }

                List<InputStream> streams = new ArrayList<>();
                List<String> names = new ArrayList<String>();
                // Streams and names are filled in step, so index i in each list belongs to the
                // same file.
                for (int i = 0; i < mSelectedCollection.size(); i ++) {
                    Uri uri = mSelectedCollection.get(i).getUri();
                    DocumentFile pickedFile = DocumentFile.fromSingleUri(this.getApplicationContext(), uri);
                    InputStream inputStream = this.getApplicationContext().getContentResolver().openInputStream(uri);
                    streams.add(inputStream);
                    names.add(pickedFile.getName());
                }

                // 登记本次上传标识
                String uploadKey = String.format("%s_%s",  AppState.FILE_PREFIX, Integer.toString(requestCode));
                // The key has the form <prefix>_<requestCode>. It is stored in AppState before the
                // upload starts and also ends the upload URL.
                AppState.setFileName(uploadKey);

                String url = String.format("%s/multifile/%s/%s",  AppState.BASE_URL, Integer.toString(requestCode), uploadKey);
                // The upload reply and the later status, progress and timeout messages are all
                // handled by messageHandler, and polling starts right after the upload is queued.
                ApiClient.uploadFiles(requestCode, messageHandler, url, streams, names);
                AppState.startPolling(messageHandler,progressDialog);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "文件读取失败", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_file);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.resultImage = findViewById(R.id.imageViewResult);

        //扫描正面
        Button btnFrontScan = findViewById(R.id.btnScanFront);
        // Resets the shared scan flags, then opens the picker for all media types. The result
        // returns to onActivityResult under SCAN_REQUEST_CODE.
        btnFrontScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("@@@扫描正面", "正面");

                int multiRequestCode = AppState.SCAN_REQUEST_CODE;
                boolean multiMaxImageFlag = false;
                int multiMaxCount = 2;
                int multiMaxVideoCount = 0;

                AppState.frontScanFlag = false;
                AppState.autoCropFlag = false;
                AppState.rotationAngle = 0;

                CameraSetting cameraSetting = new CameraSetting();
                cameraSetting.mimeTypeSet(MimeType.ofAll());
                AlbumSetting albumSetting = new AlbumSetting(multiMaxImageFlag);
                albumSetting = albumSetting.mimeTypeSet(MimeType.ofAll()).
                        countable(true)
                        .originalEnable(true)
                        .maxOriginalSize(10);

                GlobalSetting globalSetting = MultiMediaSetting.from(ScanFilePage.this ).choose(MimeType.ofAll());
                globalSetting.cameraSetting(cameraSetting);
                globalSetting.albumSetting(albumSetting);
                // The per-type limits receive null, then multiMaxCount (2), multiMaxVideoCount (0)
                // and four zeros.
                globalSetting.allStrategy(new SaveStrategy(true,"com.mydomain.provider","com.example.magictools"))
                        .maxSelectablePerMediaType(
                                null
                                , multiMaxCount
                                , multiMaxVideoCount
                                , 0
                                , 0
                                , 0
                                , 0
                        )
                        .forResult(multiRequestCode);
            }
        });

        //下载预览
        Button btnPreview = findViewById(R.id.btnPreview);
        btnPreview.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (resultPath.isEmpty()) {
                            return;
                        }
                        DensityUtils.openFile(
                                getApplicationContext(),
                                resultPath);
                    }
                }
        );

        // 检查拍照权限
        if (ContextCompat.checkSelfPermission(
                this.getApplication(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // 在这里发出拍照权限请求
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.CAMERA},
                    123);
        }

        // 显式声明类型为 ProgressDialog
        progressDialog = new ProgressDialog(this);
        // 设置进度条是否为不明确
        progressDialog.setIndeterminate(false);
        // 设置进度条的样式为圆形转动
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog 的提示信息
        progressDialog.setMessage("处理中...");
        // 设置ProgressDialog 是否可以按退回按键取消
        progressDialog.setCancelable(false);

        // Built once and shown only from the timeout branch of the handler. Back and outside
        // touches cannot close it; only its close button can.
        timeoutDialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher_foreground)
                .setTitle("提示：任务处理超时~~")
                .setMessage("1.请重新上传文件\n2.调整文件大小")
                .setNegativeButton("关闭",new DismissClickListener())
                .create();
        timeoutDialog.setCancelable(false);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 123 is the code of the camera request made in onCreate. A denial only shows a toast, and
        // the buttons stay usable.
        if (requestCode == 123) {
            // An empty result array counts as a denial, just like an explicit refusal.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "拍照权限被拒绝", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Built during activity construction with the no-argument constructor, so it runs on that
     * thread's looper. The branches are tested in order, so the first matching constant wins.
     */
    private final class ResultHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // Upload reply: only the server code is logged, and a malformed body is printed and
            // otherwise ignored.
            if (AppState.SCAN_REQUEST_CODE == msg.what) {
                try {
                    String text = msg.getData().getString("result");
                    JSONObject result = new JSONObject(text);
                    String code = result.getString("code");
                    Log.d("@@@req_msg sign", code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 0) {
                //任务状态查询结果
                try {
                    String text = msg.getData().getString("result");
                    JSONObject result = new JSONObject(text);
                    String stateinfo = result.getString("status");
                    // There are three outcomes. "success" requests the download with the returned
                    // code, "waiting" leaves the dialog up for the next poll, and any other status
                    // closes the dialog and clears AppState.
                    if (stateinfo.equals("success")) {
                        String code = result.getString("code");
                        // The download is requested before the code is saved, and both use the
                        // code from this status reply.
                        ApiClient.downloadFile(String.format(
                                        "%s/downloadfile/%s",
                                        AppState.BASE_URL,
                                        code),
                                messageHandler);
                        AppState.saveCode(code);
                    } else if (stateinfo.equals("waiting")) {
                        //消息队列中，等待
                        return;
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppState.clearState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (AppState.MSG_TIMEOUT == msg.what) {
                //超时
                Log.d("@@@fin_scan_timeout", "timeout");
                // The progress dialog is closed first, so only the timeout dialog stays on screen.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                timeoutDialog.show();
            } else if (AppState.MSG_PROGRESS == msg.what) {
                //上传处理中
                String text = msg.obj == null ? "..." : (String) msg.obj;
                progressDialog.setMessage(String.format("大约3分钟，处理中 %s", text));
            } else if (AppState.MSG_DOWNLOAD_DONE == msg.what) {
                // 显示处理结果图像
                resultPath = msg.obj.toString();
                Bitmap bitmap = BitmapFactory.decodeFile(resultPath);
                resultImage.setImageBitmap(bitmap);

                // Status 1 marks success in AppState; PdfAddSignActivity sets the same value after
                // watermarking.
                AppState.setStatus(1);

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } else {
                // Unknown message types are only logged, and the dialogs stay as they are.
                Log.e("消息类型错误", Integer.toString(msg.what));
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Only defers to the superclass; the dialogs and any pending handler messages are left as
        // they are.
        super.onDestroy();
    }

    /**
     * 暂停页面
     */
    @Override
    public final void onPause() {
        // The tracker is told before the superclass runs, here and in onResume, and it is passed
        // the activity itself.
        ActivityTracker.onActivityPause(this);
        super.onPause();
    }

    /**
     * 打开页面
     */
    @Override
    public final void onResume() {
        ActivityTracker.onActivityResume(this);
        super.onResume();
    }
}
