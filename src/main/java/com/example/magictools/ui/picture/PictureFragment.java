/*
 * Runs an image-processing screen with seven slots: the user picks one picture for a slot, it is
 * uploaded, and the processed result is downloaded and drawn beside the original in that slot's
 * views. A select click goes through bindSelectButton, which checks storage permission, may show a
 * rationale dialog, maps the button to a slot code, calls openPicker and records the slot in
 * pendingSlot. The picker returns to onActivityResult with the slot as request code. There the
 * upload is keyed by file digest and slot and sent through ApiClient with handler, the progress
 * dialog is shown and an UploadWorker is started. handler then reacts to status, progress, timeout
 * and download-done messages, and the last of these fills pendingSlot's views and stores the
 * result path in pathsBySlot for the share buttons.
 */
package com.example.magictools.ui.picture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.stat.ActivityTracker;
import app.stat.ApiClient;
import app.stat.DensityUtils;
import state.AppState;
import ui.UploadWorker;
import files.FileUtils;
import app.listeners.DismissAndPermissionListener;
import app.listeners.DismissClickListener;

import com.example.magictools.R;
import com.zhongjh.albumcamerarecorder.settings.AlbumSetting;
import com.zhongjh.albumcamerarecorder.settings.CameraSetting;
import com.zhongjh.albumcamerarecorder.settings.GlobalSetting;
import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.LocalFile;
import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @描述：图片处理（动漫、）
 */
public class PictureFragment extends Fragment {
    public View rootView;
    /**
     * Built in onCreateView and read by handler and onActivityResult, so those paths depend on the
     * view having been created.
     */
    public ProgressDialog progressDialog;
    /**
     * Static fields, so each onCreateView or rationale dialog replaces the instance seen by every
     * PictureFragment.
     */
    public static AlertDialog timeoutDialog, permissionDialog;
    /**
     * Set to true only when a select click finds the storage permission granted; nothing here sets
     * it back to false.
     */
    public boolean permissionGranted = false;
    /**
     * Fields are numbered by slot, not by layout id: onCreateView binds resultImage2 to
     * imv_result_3 and resultImage4 to imv_result_2, for example.
     */
    public ImageView resultImage1, resultImage2, resultImage3,
            resultImage4, resultImage5, resultImage6, resultImage7;
    public ImageView originalImage1, originalImage2, originalImage3,
            originalImage4, originalImage5, originalImage6, originalImage7;
    // 图片 id→路径 映射，方便分享预览
    public final static HashMap pathsBySlot = new HashMap();
    /**
     * The slot whose result the next MSG_DOWNLOAD_DONE is drawn into. Only one slot is tracked, so
     * a later pick redirects where an earlier job's result appears.
     */
    public static int pendingSlot;

    /**
     * The show methods decode whatever these hold when called, so a pick made while an earlier job
     * is still running changes the original shown beside that earlier job's result.
     */
    public String resultPath = "", sourcePath = "";

    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler() {
        @SuppressLint("DefaultLocale")
        @Override
        public void handleMessage(@NonNull Message msg) {
            try {
                // msg.obj carries the result file path, which is drawn into pendingSlot together
                // with the picked original from sourcePath.
                if (AppState.MSG_DOWNLOAD_DONE == msg.what) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AppState.setStatus(1);
                    resultPath = msg.obj.toString();
                    Log.d("@@@更新图片地址", resultPath);
                    showResultImage(PictureFragment.this, pendingSlot);
                    showOriginalImage(PictureFragment.this, pendingSlot);
                }
                else if (isImageRequest(msg.what)) {
                    String result = msg.getData().getString("result");
                    JSONObject json = new JSONObject(result);
                    String code = json.getString("code");
                    Log.d("req_msg_sign", code);
                }
                else if (AppState.MSG_PROGRESS == msg.what) {
                    String message;
                    // A null obj fills the placeholder with "..."; otherwise the text in obj goes
                    // there, so "45%" ends the message with 45%.
                    if (msg.obj == null) {
                        message = String.format("大约3分钟，处理中 %s", "...");
                    } else {
                        message = String.format("大约3分钟，处理中 %s", (String) msg.obj);
                    }
                    progressDialog.setMessage(message);
                }
                else if (0 == msg.what) {
                    String result = msg.getData().getString("result");
                    Log.d("@@@fin_home_msg", result);
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    if (status.equals("success")) {
                        String code = json.getString("code");
                        Log.d("@@@fin_home_msg_sign", code);
                        // For code abc the URL is BASE_URL followed by /downloadfile/abc, and the
                        // download is given this same handler.
                        String downloadUrl = String.format("%s/downloadfile/%s", AppState.BASE_URL, code);
                        ApiClient.downloadFile(downloadUrl, handler);
                        AppState.saveCode(code);
                    } else if (status.equals("waiting")) {
                        // 继续等待队列
                    } else {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppState.clearState();
                    }
                } else if (AppState.MSG_TIMEOUT == msg.what) {
                    Log.d("@@@fin_home_timeout", "timeout");
                    // On timeout the progress dialog gives way to timeoutDialog, which cannot be
                    // closed with the back key.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    timeoutDialog.show();
                }
                else {
                    // 错误类型
                    Log.d("@@@update_app: 消息类型错误", Integer.toString(msg.what));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * True only for the seven slot codes; onActivityResult and handler both use it to tell slot
     * requests from other codes.
     */
    public static boolean isImageRequest(int requestCode) {
        return AppState.SLOT_1 == requestCode || AppState.SLOT_2 == requestCode
                || AppState.SLOT_3 == requestCode || AppState.SLOT_4 == requestCode
                || AppState.SLOT_5 == requestCode ||AppState.SLOT_6 == requestCode
                || AppState.SLOT_7 == requestCode;
    }

    /**
     * Decodes sourcePath on each call and shows it in the given slot's original view; an unknown
     * slot code changes nothing, and a file that cannot be decoded gives null, which clears the
     * view.
     */
    public static void showOriginalImage(PictureFragment fragment, int slot) {
        Bitmap bitmap = BitmapFactory.decodeFile(fragment.sourcePath);
        if (slot == AppState.SLOT_2) {
            fragment.originalImage2.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_3) {
            fragment.originalImage3.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_4) {
            fragment.originalImage4.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_5) {
            fragment.originalImage5.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_6) {
            fragment.originalImage6.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_1) {
            fragment.originalImage1.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_7) {
            fragment.originalImage7.setImageBitmap(bitmap);
        }
    }

    /**
     * Same dispatch as showOriginalImage but for resultPath; every call, including one with an
     * unknown slot, also records resultPath under that slot in pathsBySlot.
     */
    public static void showResultImage(PictureFragment fragment, int slot) {
        Bitmap bitmap = BitmapFactory.decodeFile(fragment.resultPath);
        if (slot == AppState.SLOT_2) {
            fragment.resultImage2.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_3) {
            fragment.resultImage3.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_4) {
            fragment.resultImage4.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_5) {
            fragment.resultImage5.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_6) {
            fragment.resultImage6.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_1) {
            fragment.resultImage1.setImageBitmap(bitmap);
        } else if (slot == AppState.SLOT_7) {
            fragment.resultImage7.setImageBitmap(bitmap);
        }else{
            pathsBySlot.put(slot, fragment.resultPath);
            return;
        }
        pathsBySlot.put(slot, fragment.resultPath);
    }

    /**
     * Clears the busy and waiting flags, then either requests a missing permission and stops, or
     * configures album and camera and opens the picker for slot.
     */
    public static void openPicker(PictureFragment fragment, int slot) {
        AppState.busy = false;
        AppState.waiting = false;
        // Without storage permission the picker is not opened; the user has to press a select
        // button again after granting.
        if (!AppState.permissionHelper.hasStoragePermission()) {
            AppState.permissionHelper.requestStoragePermission();
        } else {
            /*** 1、调起相机代码 */
            try {
                // hasCameraPermission and requestCameraPermission are looked up by name on the
                // helper's own class and made accessible before being invoked.
                Class<?> permissionHelperClass = AppState.permissionHelper.getClass();
                Method hasCameraPermissionMethod = permissionHelperClass.getDeclaredMethod("hasCameraPermission");
                Method requestCameraPermissionMethod = permissionHelperClass.getDeclaredMethod("requestCameraPermission");
                hasCameraPermissionMethod.setAccessible(true);
                requestCameraPermissionMethod.setAccessible(true);
                // A missing camera permission only triggers the request; the picker opens on a
                // later click once it is granted.
                if (!(Boolean) hasCameraPermissionMethod.invoke(AppState.permissionHelper)) {
                    // 无权限：调起弹窗
                    requestCameraPermissionMethod.invoke(AppState.permissionHelper);
                    return;
                }
            } catch (Exception ex) {
                // 反射获取失败时继续打开选择器
                ex.printStackTrace();
            }
            CameraSetting cameraSetting = new CameraSetting();
            cameraSetting.mimeTypeSet(MimeType.ofAll());
            AlbumSetting albumSetting = new AlbumSetting(false)
                    .mimeTypeSet(MimeType.ofAll())
                    .countable(true)
                    .originalEnable(true)
                    .maxOriginalSize(10);
            /*** 3、最终用回调的方式获取返回值 */
            GlobalSetting globalSetting = MultiMediaSetting.from(fragment).choose(MimeType.ofAll());
            globalSetting.cameraSetting(cameraSetting);
            globalSetting.albumSetting(albumSetting);
            // forResult(slot) makes the slot code the request code that onActivityResult later
            // tests with isImageRequest.
            globalSetting.allStrategy(new SaveStrategy(true, "com.mydomain.provider", "com.example.magictools"))
                    .maxSelectablePerMediaType(null, 1, 0, 0, 0, 0, 0)
                    .forResult(slot);
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a slot request code starts an upload; RESULT_OK with code 500 is
        // just logged.
        if (resultCode == Activity.RESULT_OK && isImageRequest(requestCode)) {
            ArrayList fileStreams = new ArrayList();
            ArrayList filenameList = new ArrayList();
            // 结果回调
            List<LocalFile> resultLocal = MultiMediaSetting.obtainLocalFileResult(data);
            String cacheKey;
            try {
                // 类型错误，只允许一个文件
                if (1 != resultLocal.size()) {
                    // Zero or several files show a toast and nothing is uploaded.
                    Toast.makeText(getContext(), "请选择文件！", Toast.LENGTH_LONG).show();
                    return;
                }
                // sourcePath is replaced before the stream and digest are obtained, so a later
                // failure in this block still leaves the new path in place.
                sourcePath = resultLocal.get(0).getPath();
                Uri inputUri = resultLocal.get(0).getUri();
                // create FileInputStream
                DocumentFile df = DocumentFile.fromSingleUri(getContext(), inputUri);
                // The stream is only opened here and handed to ApiClient.uploadFiles, paired by
                // position with the display name from DocumentFile.
                InputStream is = getContext().getContentResolver().openInputStream(inputUri);
                fileStreams.add(is);
                filenameList.add(df.getName());
                // 计算md5
                String fileMd5 = FileUtils.fileMd5(getContext(), inputUri);
                // The key joins digest and request code: digest 9f3c with code 7 gives 9f3c_7, so
                // the same picture sent to two slots gets two keys.
                cacheKey = fileMd5 + "_" + requestCode;
                Log.e("md5", cacheKey);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            // 服务器url
            String url = String.format("%s/phototocartoon/%s/%s", AppState.BASE_URL, requestCode, cacheKey);
            // callback - main
            ApiClient.uploadFiles(requestCode, handler, url, fileStreams, filenameList);
            // Job state is reset after the upload call is made: the file name becomes the key,
            // progress goes to 0 and both flags are cleared before the dialog opens.
            AppState.setFileName(cacheKey);
            AppState.progress = 0.0;
            AppState.busy = false;
            AppState.waiting = false;
            progressDialog.show();
            // A new UploadWorker holding this fragment is started for each accepted pick.
            UploadWorker service = new UploadWorker(this);
            service.start();
        } else if (resultCode == Activity.RESULT_OK && 500 == requestCode) {
            Log.d("@@@授权完成", "授权");
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_picture, container, false);

        // Layout ids and slot fields do not share numbering: slot 2 uses imv_result_3, slot 3
        // imv_result_4 and slot 4 imv_result_2, and the original views follow the same pattern.
        resultImage1 = rootView.findViewById(R.id.imv_result_1);
        resultImage2 = rootView.findViewById(R.id.imv_result_3);
        resultImage5 = rootView.findViewById(R.id.imv_result_5);
        resultImage3 = rootView.findViewById(R.id.imv_result_4);
        resultImage6 = rootView.findViewById(R.id.imv_result_6);
        resultImage4 = rootView.findViewById(R.id.imv_result_2);
        resultImage7 = rootView.findViewById(R.id.imv_result_7);

        originalImage1 = rootView.findViewById(R.id.imv_original_1);
        originalImage2 = rootView.findViewById(R.id.imv_original_3);
        originalImage5 = rootView.findViewById(R.id.imv_original_5);
        originalImage3 = rootView.findViewById(R.id.imv_original_4);
        originalImage6 = rootView.findViewById(R.id.imv_original_6);
        originalImage4 = rootView.findViewById(R.id.imv_original_2);
        originalImage7 = rootView.findViewById(R.id.imv_original_7);

        // Select and share listeners turn their button id into a slot code with the same pairing,
        // so btn_select_3 and btn_share_3 both mean SLOT_2.
        bindSelectButton(R.id.btn_select_1);
        bindSelectButton(R.id.btn_select_3);
        bindSelectButton(R.id.btn_select_5);
        bindSelectButton(R.id.btn_select_4);
        bindSelectButton(R.id.btn_select_6);
        bindSelectButton(R.id.btn_select_2);
        bindSelectButton(R.id.btn_select_7);
        bindShareButton(R.id.btn_share_1);
        bindShareButton(R.id.btn_share_3);
        bindShareButton(R.id.btn_share_5);
        bindShareButton(R.id.btn_share_4);
        bindShareButton(R.id.btn_share_6);
        bindShareButton(R.id.btn_share_2);
        bindShareButton(R.id.btn_share_7);

        // 创建ProgressDialog对象
        progressDialog = new ProgressDialog(getContext());
        // 设置进度条风格，风格为圆形，旋转的
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置ProgressDialog 提示信息
        progressDialog.setMessage("处理中...");
        // 设置ProgressDialog 是否可以按退回按键取消
        progressDialog.setCancelable(false);
        // Rebuilt on every onCreateView with this view's context and kept in a static field.
        timeoutDialog = new AlertDialog.Builder(getContext())
                .setIcon(R.drawable.ic_launcher)
                .setTitle("提示：任务处理超时~~")
                .setMessage("1.请重新上传文件\n2.调整文件大小")
                .setNegativeButton("关闭", new DismissClickListener())//设置取消按钮
                .create();
        timeoutDialog.setCancelable(false);
        return rootView;
    }

    /**
     * Each share click looks up the stored result path for its slot and passes it to
     * DensityUtils.preview; a slot with no result yet passes null, and any exception during the
     * preview shows a toast instead.
     */
    public void bindShareButton(@IdRes int viewId) {
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (view.getId() == R.id.btn_share_1) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_1));
                    } else if (view.getId() == R.id.btn_share_3) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_2));
                    } else if (view.getId() == R.id.btn_share_4) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_3));
                    } else if (view.getId() == R.id.btn_share_6) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_4));
                    } else if (view.getId() == R.id.btn_share_5) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_5));
                    } else if (view.getId() == R.id.btn_share_2) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_6));
                    } else if (view.getId() == R.id.btn_share_7) {
                        DensityUtils.preview(PictureFragment.this.getContext(), (String) PictureFragment.pathsBySlot.get(AppState.SLOT_7));
                    }
                } catch (Exception ex) {
                    Toast.makeText(PictureFragment.this.getContext(), "请先准备好照片~~", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Each select click checks storage permission, may explain it in a dialog, and opens the
     * picker for the button's slot only while permissionGranted is true.
     */
    public void bindSelectButton(@IdRes int viewId) {
        rootView.findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View btn) {
                // （一）请求程序权限
                FragmentActivity ctx = PictureFragment.this.getActivity();
                if (AppState.permissionHelper.hasStoragePermission()) {
                    PictureFragment.this.permissionGranted = true;
                } else {
                    boolean shouldShow = false;
                    try {
                        Class<?> permissionHelperClass = AppState.permissionHelper.getClass();
                        java.lang.reflect.Method isPermissionDeniedMethod = permissionHelperClass.getDeclaredMethod("isPermissionDeniedByUser", String.class);
                        java.lang.reflect.Method getDenialCountMethod = permissionHelperClass.getDeclaredMethod("getDenialCount", String.class);
                        isPermissionDeniedMethod.setAccessible(true);
                        getDenialCountMethod.setAccessible(true);
                        // The denial checks use the permission that matches the SDK:
                        // READ_MEDIA_IMAGES from API 33 (Tiramisu) on, READ_EXTERNAL_STORAGE
                        // before.
                        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? android.Manifest.permission.READ_MEDIA_IMAGES
                                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
                        boolean isDeniedByUser = (Boolean) isPermissionDeniedMethod.invoke(AppState.permissionHelper, permission);
                        int denialCount = (Integer) getDenialCountMethod.invoke(AppState.permissionHelper, permission);
                        // 未被用户拒绝或拒绝少于2次时，显示说明对话框
                        shouldShow = !isDeniedByUser || denialCount < 2;
                    } catch (Exception ex) {
                        // 反射失败时兜底显示
                        ex.printStackTrace();
                        shouldShow = true;
                    }
                    // Example: denied by the user twice gives shouldShow false, so the dialog
                    // appears only when forceRationale is set. Denied once still shows it.
                    if (shouldShow || AppState.forceRationale) {
                        // 显示说明对话框
                        permissionDialog = new AlertDialog.Builder(ctx)
                                .setIcon(R.drawable.ic_launcher)
                                .setTitle("提示：使用该功能需要以下权限")
                                .setMessage("1.为了能够导入处理图片，需要访问文件管理权限\n2.为了保存处理好的照片，需要访问相册权限")
                                .setNegativeButton("关闭", new DismissClickListener())//设置取消按钮
                                .setPositiveButton("同意", new DismissAndPermissionListener())//设置确定按钮
                                .create();
                        permissionDialog.setCancelable(true);// 设置按钮是否可以按返回键取消,false则不可以取消
                        permissionDialog.show();
                    }
                }
                // Once true this flag stays true, so later clicks reach openPicker even if the
                // permission is gone, and openPicker then requests it itself.
                if (PictureFragment.this.permissionGranted) {
                    int slot;
                    if (btn.getId() == R.id.btn_select_1) {
                        slot = AppState.SLOT_1;
                    } else if (btn.getId() == R.id.btn_select_3) {
                        slot = AppState.SLOT_2;
                    } else if (btn.getId() == R.id.btn_select_4) {
                        slot = AppState.SLOT_3;
                    } else if (btn.getId() == R.id.btn_select_6) {
                        slot = AppState.SLOT_4;
                    } else if (btn.getId() == R.id.btn_select_5) {
                        slot = AppState.SLOT_5;
                    } else if (btn.getId() == R.id.btn_select_2) {
                        slot = AppState.SLOT_6;
                    } else if (btn.getId() == R.id.btn_select_7) {
                        slot = AppState.SLOT_7;
                    } else {
                        // An id outside the seven select buttons returns without touching
                        // pendingSlot.
                        return;
                    }
                    PictureFragment.openPicker(PictureFragment.this, slot);
                    // Set even when openPicker only requested a permission, so pendingSlot always
                    // follows the last select button clicked.
                    PictureFragment.pendingSlot = slot;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        // Uses the same tag as onResume, so each page start has an end with the same name.
        ActivityTracker.pageEnd(getActivity(), "PictureFragment");
        super.onPause();
    }

    @Override
    public void onResume() {
        ActivityTracker.pageStart(getActivity(), "PictureFragment");
        super.onResume();
    }


}
