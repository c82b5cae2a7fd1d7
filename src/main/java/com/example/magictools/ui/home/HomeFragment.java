/*
 * Drives the home screen: each card's click checks storage permission, then opens a PDF picker, a
 * file-list screen, a media picker or another activity. Picked files come back in
 * onActivityResult, which opens input streams for them, names the job from the request code,
 * uploads them with ApiClient and starts polling through AppState. Every background result (upload
 * reply, job status, download progress, timeout, version check, install request) arrives as a
 * Message on messageHandler, which dispatches on message.what. A success status starts a download
 * of the result by its code. A newer server version shows an update dialog that downloads the APK
 * into downloadedFile and installs it only if its signatures match the installed app's.
 * onCreateView must run before any of this, since it creates the dialogs and stores the inflater
 * that the handler and update flow use.
 */
package com.example.magictools.ui.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.stat.ActivityTracker;
import app.stat.ApiClient;

import com.example.magictools.ChangeBackground;
import com.example.magictools.IdCardActivity;
import com.example.magictools.ListViewActivity;
import com.example.magictools.MergePdfActivity;
import com.example.magictools.OtherInfoActivity;
import com.example.magictools.PdfAddSignActivity;
import com.example.magictools.R;
import com.example.magictools.ScanFilePage;
import com.example.magictools.ShowImgToWordActivity;
import com.zhongjh.albumcamerarecorder.settings.AlbumSetting;
import com.zhongjh.albumcamerarecorder.settings.CameraSetting;
import com.zhongjh.albumcamerarecorder.settings.GlobalSetting;
import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.LocalFile;
import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import task.DownloadTask;
import task.PollingTask;

import state.AppState;

import files.FileUtils;

import version.VersionInfo;

import app.listeners.DismissAndPermissionListener;
import app.listeners.DismissClickListener;
import helper.StatusPollTask;

public class HomeFragment extends Fragment {
    /**
     * Static, so every instance shares both dialogs. timeoutDialog is rebuilt on each onCreateView
     * and shown on MSG_TIMEOUT. updateDialog first holds the update prompt and is then replaced by
     * the progress-only dialog when the user accepts.
     */
    public static AlertDialog timeoutDialog, updateDialog;
    public View rootView;
    public ProgressDialog progressDialog;
    public TextView progressText;
    /**
     * Set only when the user accepts an update; both MSG_INSTALL and request code 500 install from
     * it, and while it is still null the signature check returns false, so nothing is installed.
     */
    public File downloadedFile;
    /**
     * Kept from onCreateView so the update button's click handler can inflate the progress layout
     * long after the view was built.
     */
    public LayoutInflater inflater;
    /**
     * Set true by the first click made while storage permission is held; nothing shown here sets
     * it back to false.
     */
    public boolean permissionGranted = false;

    /**
     * Opens the album/camera picker for the given request code, but only once both storage and
     * camera permission are held; otherwise it just asks for the missing one and returns, and the
     * user has to trigger it again.
     */
    public static void startMediaPicker(HomeFragment fragment, int requestCode) {
        // Both AppState flags are cleared on every call, before any permission request is made.
        AppState.permissionRequested = false;
        AppState.permissionChecked = false;
        if (!AppState.permissionHelper.hasStoragePermission()) {
            AppState.permissionHelper.requestStoragePermission();
        } else {
            try {
                // The camera checks are looked up by name through reflection and made accessible.
                // If the lookup or the call throws, the exception is printed and the code falls
                // through to open the picker anyway.
                Class<?> accessor = AppState.permissionHelper.getClass();
                java.lang.reflect.Method cameraPermissionChecker = accessor.getDeclaredMethod("hasCameraPermission");
                java.lang.reflect.Method cameraPermissionRequester = accessor.getDeclaredMethod("requestCameraPermission");
                cameraPermissionChecker.setAccessible(true);
                cameraPermissionRequester.setAccessible(true);
                if (!(Boolean) cameraPermissionChecker.invoke(AppState.permissionHelper)) {
                    cameraPermissionRequester.invoke(AppState.permissionHelper);
                    return;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Camera and album both accept every MIME type; the album counts selections and allows
            // originals, capped by maxOriginalSize(10).
            CameraSetting cameraSetting = new CameraSetting();
            cameraSetting.mimeTypeSet(MimeType.ofAll());
            AlbumSetting albumSetting = new AlbumSetting(
                    false
            ).mimeTypeSet(MimeType.ofAll())
                    .countable(true)
                    .originalEnable(true)
                    .maxOriginalSize(10);
            // The picker is bound to this fragment, and forResult returns the choice to
            // onActivityResult under the same request code, where obtainLocalFileResult reads it
            // back.
            GlobalSetting globalSetting = MultiMediaSetting.from(fragment).choose(MimeType.ofAll());
            globalSetting.cameraSetting(cameraSetting);
            globalSetting.albumSetting(albumSetting);

            globalSetting.allStrategy(new SaveStrategy(true, "com.mydomain.provider", "com.example.magictools"))
                    .maxSelectablePerMediaType(null, 9, 0, 0, 0, 0, 0)
                    .forResult(requestCode);
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * every message posted by the background tasks is handled there. One branch runs per
     * message.what, in the order shown.
     */
    @SuppressLint("HandlerLeak")
    public final Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(@NonNull Message message) {
            try {
                // A finished download logs message.obj, sets AppState status to 1 and closes the
                // spinner if it is open.
                if (AppState.MSG_DOWNLOAD_DONE == message.what) {
                    Log.d("@@@更新图片地址", message.obj.toString());
                    AppState.setStatus(1);
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                } else if (AppState.REQ_MEDIA_1 == message.what ||
                        AppState.REQ_MEDIA_2 == message.what ||
                        isPdfRequest(message.what)
                ) {
                    // Upload replies come back with the request code as message.what. Only the
                    // "code" field is parsed and logged; the spinner and polling are left to later
                    // messages.
                    String jsonText = message.getData().getString("result");
                    JSONObject jsonObject = new JSONObject(jsonText);

                    String code = jsonObject.getString("code");
                    Log.d("req_msg_sign", code);

                } else if (AppState.MSG_PROGRESS == message.what) {
                    // When message.obj is null, the spinner text falls back to "...".
                    String fileName = "...";
                    if (message.obj != null) fileName = (String) message.obj;
                    String progressMsg = String.format("大约3分钟，处理中 %s", fileName);
                    progressDialog.setMessage(progressMsg);
                } else if (0 == message.what) {
                    // Job status from polling. "success" downloads the result by code; "waiting"
                    // does nothing and leaves the spinner up for the next poll. Any other value,
                    // e.g. "failed", closes the spinner and clears AppState.
                    String jsonText = message.getData().getString("result");
                    JSONObject jsonObject = new JSONObject(jsonText);
                    String status = jsonObject.getString("status");
                    Log.d("@@@fin_home_msg", jsonText);
                    if (status.equals("success")) {
                        String code = jsonObject.getString("code");
                        // A code of "abc" gives "<BASE_URL>/downloadfile/abc"; the result
                        // arrives back on this same handler.
                        String finPath = String.format("%s/downloadfile/%s", AppState.BASE_URL, code);
                        ApiClient.downloadFile(finPath, messageHandler);
                        // The code is saved only after the download has been started.
                        AppState.saveCode(code);
                    } else if (status.equals("waiting")) {

                    } else {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        AppState.clearState();
                    }
                } else if (AppState.MSG_TIMEOUT == message.what) {
                    Log.d("@@@fin_home_timeout", "timeout");
                    // On timeout the spinner is closed before the timeout dialog shows, so the two
                    // never overlap.
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                    timeoutDialog.show();
                } else if (AppState.MSG_VERSION == message.what) {
                    // Only an exact -1 from VersionInfo.compare opens the update dialog; 0, 1 or
                    // any other value ends the check silently.
                    String jsonText = message.getData().getString("result");
                    JSONObject jsonObject = new JSONObject(jsonText);
                    String lastVersion = jsonObject.getString("version");
                    String downPath = jsonObject.getString("url");
                    Log.d("@@@update_version", lastVersion);
                    String localVersion = VersionInfo.getVersionName(getContext());
                    int vc = VersionInfo.compare(localVersion, lastVersion);
                    Log.d("@@@update_version_cmp", Integer.toString(vc));
                    // 本地版本低于最新版本时提示更新
                    if (-1 == vc) {
                        Log.d("update_path", downPath);
                        showUpdateDialog(getContext(), downPath);
                    }
                } else if (AppState.MSG_UPDATING == message.what) {
                    // progressText exists only once the update button has been pressed, because
                    // that click inflates the layout and assigns it.
                    progressText.setTextColor(Color.RED);
                    progressText.setText(String.format("正在更新中，请耐心等待：%s", message.obj));
                } else if (AppState.MSG_INSTALL == message.what) {
                    // The same signature gate as request code 500: a mismatch or a missing file
                    // only logs and skips the install.
                    if (!hasMatchingSignature(getContext(), downloadedFile)) {
                        Log.d("@@@update_app", "安装包签名与当前应用不一致");
                        return;
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    VersionInfo.install(getActivity(), install, downloadedFile, getContext());
                } else {
                    // Unknown message types are logged with their what value and otherwise
                    // ignored.
                    Log.d("@@@update_app: 消息类型错误", Integer.toString(message.what));
                }
            } catch (Exception exception) {
                // Any exception (a JSONException for a missing key, or a null obj or dialog) is
                // printed and only that message is dropped; the handler keeps running.
                exception.printStackTrace();
            }
        }
    };

    /**
     * Turns a picker result into an upload. Every path that doesn't assign fileName, uploadPath,
     * mediaFiles and fileNames returns early, so the shared upload call at the end always has all
     * four set.
     */
    @SuppressLint("WrongConstant")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        String fileName, uploadPath;
        List<InputStream> mediaFiles;
        List<String> fileNames;
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results return without uploading or polling.
        if (Activity.RESULT_OK == resultCode) {
            if ((AppState.REQ_MEDIA_1 == requestCode ||
                    AppState.REQ_MEDIA_2 == requestCode) && null != data
            ) {
                mediaFiles = new ArrayList<>();
                fileNames = new ArrayList<>();
                // An empty selection shows a toast and stops.
                List<LocalFile> imageResults = MultiMediaSetting.obtainLocalFileResult(data);
                if (imageResults.isEmpty()) {
                    Toast.makeText(getContext(), "请选择正确的文件！",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // One stream is opened per chosen URI, and its display name from DocumentFile
                    // goes at the same index in fileNames. The streams are handed on still open.
                    for (int i = 0; i < imageResults.size(); i++) {
                        Uri uri = imageResults.get(i).getUri();
                        DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
                        InputStream fileStream = getContext().getContentResolver().openInputStream(uri);
                        mediaFiles.add(fileStream);
                        fileNames.add(documentFile.getName());
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // One failure while opening aborts the whole batch, so nothing is uploaded and
                    // polling does not start.
                    return;
                }
                // With requestCode 7 this gives "<FILE_PREFIX>_7" and an upload path of
                // "<BASE_URL>/multifile/7/<FILE_PREFIX>_7".
                fileName = AppState.FILE_PREFIX + "_" + Integer.toString(requestCode);
                AppState.setFileName(fileName);
                // Media uploads go to the multifile endpoint; PDF requests use pdf2doc below.
                uploadPath = String.format("%s/multifile/%s/%s", AppState.BASE_URL, requestCode, fileName);
            } else if (500 == requestCode) {
                // Request code 500 never uploads: it re-checks the downloaded APK's signature and,
                // only if it matches, passes it to VersionInfo.install.
                Log.d("@@@授权完成", "授权");
                if (!hasMatchingSignature(getContext(), downloadedFile)) {
                    Log.d("@@@update_app", "安装包签名与当前应用不一致");
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                VersionInfo.install(getActivity(), install, downloadedFile, getContext());
                return;
            } else if (isPdfRequest(requestCode)) {
                // A PDF result with null data returns silently, with no toast.
                if (null != data) {
                    mediaFiles = new ArrayList<>();
                    fileNames = new ArrayList<>();
                    try {
                        if (data.getClipData() != null) {
                            // 拖选多个文件的情况
                            int count = data.getClipData().getItemCount();
                            // A multi-item pick is accepted only with 2 or 3 items: a clip of 1 or
                            // 4 items shows the toast and returns.
                            if (3 < count || 1 >= count) {
                                Toast.makeText(getContext(), "一次合并pdf文件数不能超过3个！",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            for (int i = 0; i < count; i++) {
                                Uri uri = data.getClipData().getItemAt(i).getUri();
                                DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
                                InputStream fileStream = getContext().getContentResolver().openInputStream(uri);
                                mediaFiles.add(fileStream);
                                fileNames.add(documentFile.getName());
                            }
                        } else if (data.getData() != null) {
                            // 只选择一个文件的情况
                            Uri uri = data.getData();
                            // The stream is opened before the size check, so the oversize path
                            // closes it before returning.
                            DocumentFile documentFile = DocumentFile.fromSingleUri(getContext(), uri);
                            InputStream fileStream = getContext().getContentResolver().openInputStream(uri);
                            // The file's size in bytes is converted to MB, e.g. 9437184 bytes gives
                            // 9.0. Only the single-file branch applies this limit.
                            if (documentFile.length() / 1048576.0 > AppState.MAX_PDF_SIZE_MB) {
                                fileStream.close();
                                Toast.makeText(getContext(), "上传pdf文件不能大于8Mb！",
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                            mediaFiles.add(fileStream);
                            fileNames.add(documentFile.getName());
                        } else {
                            Toast.makeText(getContext(), "请选择正确的文件！",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } catch (Exception exception) {
                        exception.printStackTrace();
                        return;
                    }
                    // Named like the media case: request code 12 gives "<FILE_PREFIX>_12" and the
                    // path "<BASE_URL>/pdf2doc/12/<FILE_PREFIX>_12".
                    fileName = AppState.FILE_PREFIX + "_" + Integer.toString(requestCode);
                    AppState.setFileName(fileName);
                    uploadPath = String.format("%s/pdf2doc/%s/%s", AppState.BASE_URL, requestCode, fileName);
                } else return;
            } else return;
        } else return;

        // Upload first, then polling with the shared spinner. Both post their results to
        // messageHandler, which ends the job on status or timeout.
        ApiClient.uploadFiles(requestCode, messageHandler, uploadPath, mediaFiles, fileNames);
        AppState.startPolling(messageHandler, progressDialog);
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // The inflater is stored for the update flow, and a new PollingTask thread posting to
        // messageHandler starts each time the view is created.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        this.inflater = inflater;
        new Thread(new PollingTask(messageHandler)).start();
        // Each id must exist in fragment_home; otherwise findViewById returns null and setting the
        // listener throws.
        bindClickListener(R.id.home_to_pdf_card);
        bindClickListener(R.id.home_to_img_card);
        bindClickListener(R.id.home_img_to_pdf_card);
        bindClickListener(R.id.home_pdf_sign_card);
        bindClickListener(R.id.home_encrypt_card);
        bindClickListener(R.id.home_to_docx_card);
        bindClickListener(R.id.home_to_excel_card);
        bindClickListener(R.id.home_merge_card);
        bindClickListener(R.id.home_id_and_bk_card);
        bindClickListener(R.id.home_search_txt);
        bindClickListener(R.id.home_img_to_word_card);
        bindClickListener(R.id.home_identity_card);
        bindClickListener(R.id.home_scan_card);
        bindClickListener(R.id.home_identity_card_change);
        bindClickListener(R.id.home_related_txt);
        // The spinner cannot be cancelled by the user, so only handler branches dismiss it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("处理中...");
        progressDialog.setCancelable(false);
        // Built here because the handler shows it on MSG_TIMEOUT; only its close button dismisses
        // it.
        timeoutDialog = new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_dialog_tip)
                .setTitle("提示：任务处理超时~~")
                .setMessage("1.请重新上传文件\n2.调整文件大小")
                .setNegativeButton("关闭", new DismissClickListener())
                .create();
        timeoutDialog.setCancelable(false);
        return rootView;
    }

    /**
     * True for the six REQ_PDF codes and REQ_MERGE, false for the media codes. It classifies both
     * activity request codes and handler message types.
     */
    public final boolean isPdfRequest(int imgCode) {
        return AppState.REQ_PDF_1 == imgCode ||
                AppState.REQ_PDF_2 == imgCode ||
                AppState.REQ_PDF_3 == imgCode ||
                AppState.REQ_PDF_4 == imgCode ||
                AppState.REQ_PDF_5 == imgCode ||
                AppState.REQ_PDF_6 == imgCode ||
                AppState.REQ_MERGE == imgCode;
    }

    /**
     * Gives the card one shared click handler that builds the picker intent, gates on storage
     * permission and then routes by the clicked view's id.
     */
    public final void bindClickListener(@IdRes int idCard) {
        rootView.findViewById(idCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On R and above, the intent is an openable-PDF picker starting at the Download
                // folder. Below R it stays a bare intent that the branches don't use; they open
                // the list screens instead.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                int api = Build.VERSION.SDK_INT;
                if (api >= Build.VERSION_CODES.R) {
                    Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:Download");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("application/pdf");
                    // Only the merge card allows choosing several files, matching the 2-to-3 clip
                    // check in onActivityResult.
                    if (view.getId() == R.id.home_merge_card) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                }
                FragmentActivity mainActivity = getActivity();
                // Holding storage permission latches permissionGranted. Otherwise the code decides
                // whether to explain the permission.
                if (AppState.permissionHelper.hasStoragePermission()) {
                    permissionGranted = true;
                } else {
                    // Defaults to true, so a reflection failure still shows the explanation.
                    boolean needRationale = true;
                    try {
                        Class<?> accessor = AppState.permissionHelper.getClass();
                        java.lang.reflect.Method permissionDeniedChecker =
                                accessor.getDeclaredMethod("isPermissionDeniedByUser", String.class);
                        java.lang.reflect.Method permissionEverDeniedChecker =
                                accessor.getDeclaredMethod("getDenialCount", String.class);
                        permissionDeniedChecker.setAccessible(true);
                        permissionEverDeniedChecker.setAccessible(true);
                        String permissionName = api >= Build.VERSION_CODES.TIRAMISU
                                ? Manifest.permission.READ_MEDIA_IMAGES
                                : Manifest.permission.READ_EXTERNAL_STORAGE;
                        // The permission name is READ_MEDIA_IMAGES from Tiramisu on, else
                        // READ_EXTERNAL_STORAGE. Example: denied with a count of 2 gives false and
                        // no dialog; not denied gives true whatever the count.
                        boolean denied = (Boolean) permissionDeniedChecker.invoke(AppState.permissionHelper, permissionName);
                        int deniedTimes = (Integer) permissionEverDeniedChecker.invoke(AppState.permissionHelper, permissionName);
                        // 拒绝两次就默认永久拒绝
                        needRationale = !denied || deniedTimes < 2;
                    } catch (Exception exception) {
                        // 反射调用失败时仍显示权限说明
                        exception.printStackTrace();
                    }
                    // forceRationale shows the dialog even after repeated denials. Its agree
                    // button uses DismissAndPermissionListener; this click goes no further.
                    if (needRationale || AppState.forceRationale) {
                        AlertDialog permDialog = new AlertDialog.Builder(mainActivity)
                                .setIcon(R.drawable.ic_dialog_tip)
                                .setTitle("提示：使用该功能需要以下权限")
                                .setMessage("1.为了导入处理文件，需要访问文件管理权限\n2.为了保存处理好的文件，需要访问相册权限")
                                .setNegativeButton("关闭", new DismissClickListener())
                                .setPositiveButton("同意", new DismissAndPermissionListener())
                                .create();
                        permDialog.setCancelable(true);
                        permDialog.show();
                    }
                }
                // Without permission the click ends here, so the user has to tap again after
                // granting.
                if (!permissionGranted) return;
                // Each PDF card uses its own request code: on R and above through the picker,
                // below R through ListViewActivity with the same code via createListIntent.
                if (view.getId() == R.id.home_to_pdf_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_1);
                    else startActivity(createListIntent(AppState.REQ_PDF_1));
                } else if (view.getId() == R.id.home_to_img_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_2);
                    else startActivity(createListIntent(AppState.REQ_PDF_2));
                } else if (view.getId() == R.id.home_img_to_pdf_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_6);
                    else startActivity(createListIntent(AppState.REQ_PDF_6));
                } else if (view.getId() == R.id.home_pdf_sign_card) {
                    // Cards that open an activity directly are still gated by the permission check
                    // above.
                    startActivity(new Intent().setClass(getActivity(), PdfAddSignActivity.class));
                } else if (view.getId() == R.id.home_encrypt_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_3);
                    else startActivity(createListIntent(AppState.REQ_PDF_3));
                } else if (view.getId() == R.id.home_to_docx_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_4);
                    else startActivity(createListIntent(AppState.REQ_PDF_4));
                } else if (view.getId() == R.id.home_to_excel_card) {
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_PDF_5);
                    else startActivity(createListIntent(AppState.REQ_PDF_5));
                } else if (view.getId() == R.id.home_merge_card) {
                    // Below R, merging opens MergePdfActivity rather than the list screen.
                    if (api >= Build.VERSION_CODES.R)
                        startActivityForResult(intent, AppState.REQ_MERGE);
                    else startActivity(new Intent().setClass(getActivity(), MergePdfActivity.class));
                } else if (view.getId() == R.id.home_id_and_bk_card) {
                    // Both media cards go through startMediaPicker, which can still stop to ask
                    // for storage or camera permission.
                    startMediaPicker(HomeFragment.this, AppState.REQ_MEDIA_1);
                } else if (view.getId() == R.id.home_search_txt) {
                    startMediaPicker(HomeFragment.this, AppState.REQ_MEDIA_2);
                } else if (view.getId() == R.id.home_img_to_word_card) {
                    startActivity(new Intent().setClass(getActivity(), ShowImgToWordActivity.class));
                } else if (view.getId() == R.id.home_identity_card) {
                    startActivity(new Intent().setClass(getActivity(), IdCardActivity.class));
                } else if (view.getId() == R.id.home_scan_card) {
                    startActivity(new Intent().setClass(getActivity(), ScanFilePage.class));
                } else if (view.getId() == R.id.home_identity_card_change) {
                    startActivity(new Intent().setClass(getActivity(), ChangeBackground.class));
                } else if (view.getId() == R.id.home_related_txt) {
                    // The help card opens OtherInfoActivity and passes the page address in the
                    // "url" extra.
                    startActivity(new Intent()
                            .putExtra("url", "https://www.helpdesk.example/help")
                            .setClass(getActivity(), OtherInfoActivity.class));
                }
            }
        });
    }

    /**
     * Shows a non-cancelable update prompt. Declining finishes the host activity; accepting
     * downloads the APK from downPath and swaps in a progress dialog.
     */
    public final void showUpdateDialog(Context context, final String downPath) {
        // 创建一个带有两个选项的对话框
        updateDialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_dialog_tip)
                .setTitle("更新版本").setMessage("1.修复已知bug\n2.提高转换效率")
                .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining the update closes the whole host activity, not just the
                        // dialog.
                        dialog.dismiss();
                        getActivity().finish();
                    }
                })
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // downloadedFile is assigned before the download thread starts, so later
                        // install handling finds the target file.
                        dialog.dismiss();
                        downloadedFile = FileUtils.createDownloadFile(downPath);
                        new Thread(new DownloadTask(downPath, messageHandler)).start();
                        View progressLayout = inflater.inflate(R.layout.progress_layout, null);
                        progressText = progressLayout.findViewById(R.id.progress_text);
                        progressText.setVisibility(View.VISIBLE);
                        // updateDialog is replaced by a bare dialog holding only the progress
                        // text, and MSG_UPDATING messages update that text.
                        updateDialog = new AlertDialog.Builder(getContext()).create();
                        updateDialog.setView(progressLayout);
                        updateDialog.setCancelable(false); // Prevent dismissing by tapping outside
                        updateDialog.show();
                        // StatusPollTask receives this fragment, so it can reach the public fields
                        // and handler.
                        new StatusPollTask(HomeFragment.this).start();
                    }
                })
                .create();
        // The prompt cannot be cancelled, so only its two buttons close it.
        updateDialog.setCancelable(false);
        updateDialog.show();
    }

    /**
     * Returns true only when the APK file exists and its signature array equals the installed
     * app's. A null context or file, a non-file path, no readable signatures or any exception all
     * give false.
     */
    @SuppressWarnings("deprecation")
    private static boolean hasMatchingSignature(Context context, File apk) {
        if (context == null || apk == null || !apk.isFile()) return false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // If the installed package's signatures are null, Arrays.equals returns false because
            // the archive array is non-null here.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) return false;
            // Arrays.equals compares element by element with equals, in order: the same signatures
            // in a different order compare unequal.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    public final Intent createListIntent(int imgCode) {
        Intent intent = new Intent();
        // The code goes in as a String, e.g. 7 becomes "7", so the receiver must read it as a
        // string extra.
        intent.putExtra("req_code", Integer.toString(imgCode));
        intent.putExtra("file_type", "pdf");
        intent.setClass(getActivity(), ListViewActivity.class);
        return intent;
    }

    /**
     * Adds nothing beyond the default teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // pageEnd here and pageStart in onResume report the same "HomeFragment" label, each before
        // the super call.
        ActivityTracker.pageEnd(getActivity(), "HomeFragment");
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityTracker.pageStart(getActivity(), "HomeFragment");
        super.onResume();
    }
}
