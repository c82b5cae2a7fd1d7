/*
 * Lets the user photograph the front and back of an ID card with the system camera app, shows both
 * pictures, uploads them together to a server, then polls for and displays a merged result that
 * can be saved. startCapture checks permissions and launchCamera points the camera at a new cache
 * file through a FileProvider URI held in photoUri. onActivityResult decodes that file with
 * decodeImage or decodeBitmapFallback, applies EXIF rotation and records frontPath or endPath. The
 * merge button opens both files, schedules statusTimer on AppState.timer and starts the upload
 * through ApiClient, whose replies reach ResultHandler on the main thread. photoUri and both paths
 * are saved and restored across recreation, while AppState supplies the timer, task list, URLs and
 * the shared permission helper.
 */
package com.example.magictools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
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
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.listeners.CardOptionClickListener;
import app.listeners.DownloadWaitThread;
import app.listeners.ReloadCardImageListener;
import app.stat.ActivityTracker;
import app.stat.ApiClient;
import app.stat.DensityUtils;
import state.AppState;
import permission.PermissionDialogListener;
import permission.PermissionHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONObject;

public class IdCardActivity extends AppCompatActivity {

    /**
     * Side waiting on a permission answer: 1 front, 2 back, -1 none. startCapture sets it before
     * any request, and onRequestPermissionsResult or a successful launch resets it to -1.
     */
    public int pendingCaptureSide = -1;
    /**
     * Created at the end of onCreate as a non-cancelable spinner. The merge click shows it,
     * MSG_PROGRESS rewrites its text and MSG_DOWNLOAD_DONE dismisses it, so the screen stays
     * blocked until a merged image arrives.
     */
    public ProgressDialog progressDialog;
    /**
     * Keeps statusTimer from being scheduled twice. A java.util.TimerTask may be scheduled only
     * once and a second schedule throws IllegalStateException, so later merge clicks reuse the
     * poll that is already running.
     */
    public boolean mergeStarted = false;
    /**
     * Compared with msg.what in ResultHandler to pick out status-poll replies. It is tested after
     * the AppState codes, so if one of those codes equalled 0, the earlier branch would take the
     * message.
     */
    public static final int MSG_RESULT = 0;

    /**
     * Holds a filesystem path when getRealPath resolves the capture, otherwise the URI string. An
     * empty string means the side has not been captured yet, and the merge click refuses to upload
     * until both are non-empty.
     */
    public String frontPath = "",endPath = "";
    /**
     * Local path of the merged image taken from MSG_DOWNLOAD_DONE. The save button does nothing
     * while it is empty.
     */
    public String lastImagePath = "";

    /**
     * The image views also start capture when tapped. frontImageView later shows the merged image,
     * and endImageView is hidden at that point.
     */
    public ImageView frontImageView,endImageView;
    /** The shared permission helper in place before this screen's own. */
    public PermissionHelper replacedPermissionHelper;
    /**
     * URI of the most recent capture target. It is set before the camera starts and read back in
     * onActivityResult, because with EXTRA_OUTPUT the result intent may carry no data URI. The
     * decode helpers also use it as an alternative source, and it is kept in saved state.
     */
    public Uri photoUri;  // 用于保存拍照后的图片URI
    /**
     * When a merged download arrives, the front, back and merge buttons are hidden and only the
     * save button stays visible.
     */
    public Button frontButton,endButton,mergeButton,saveButton;


    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes 101 (front) and 102 (back) from launchCamera are handled. Any other
        // code with RESULT_OK is ignored, and cancelled or failed captures leave the views, the
        // paths and photoUri unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("IdCardActivity", "onActivityResult - requestCode: " + requestCode + ", resultCode: " + resultCode);
        
        if (resultCode == RESULT_OK) {
            Log.d("IdCardActivity", "拍照成功，photoURI: " + photoUri);
            
            if (requestCode == 101) {
                        // When photoUri is null, the data URI from the result intent is used
                        // instead. With neither one available, the capture is dropped with a toast
                        // before anything is decoded.
                        try {
                            // 确保photoURI不为空
                            if (photoUri == null) {
                                Log.e("IdCardActivity", "photoURI为空，尝试从Intent中获取");
                                if (data != null && data.getData() != null) {
                                    photoUri = data.getData();
                                    Log.d("IdCardActivity", "从Intent获取URI: " + photoUri);
                                } else {
                                    Log.e("IdCardActivity", "无法获取图片URI");
                                    Toast.makeText(this, "无法获取图片URI", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            
                            // 验证URI可访问性
                            if (!isUriAccessible(photoUri)) {
                                // An unreadable URI is swapped for the one repairOrCreateUri
                                // returns. That is either a FileProvider URI for the file behind
                                // it or a fresh empty temp file, which holds no photo and normally
                                // ends at the "cannot decode" toast below.
                                Log.w("IdCardActivity", "URI可能无法访问: " + photoUri);
                                // 尝试修复URI
                                photoUri = repairOrCreateUri(photoUri);
                                if (photoUri == null) {
                                    Log.e("IdCardActivity", "无法修复或创建替代URI");
                                    Toast.makeText(this, "无法访问拍摄的照片", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            } else {
                                Log.d("IdCardActivity", "URI可访问: " + photoUri);
                            }
                
                
                Toast toast;
                    if (photoUri != null) {
                        Log.d("IdCardActivity", "加载正面图片: " + photoUri.toString());
                        if (frontImageView != null) {
                            // 使用decodeImage方法处理各种URI类型
                            Bitmap bitmap = decodeImage(photoUri);
                            if (bitmap != null) {
                                // 处理图片旋转
                                Bitmap rotatedBitmap = rotateBitmap(bitmap, photoUri);
                                frontImageView.setImageBitmap(rotatedBitmap);
                                
                                // 获取并保存真实路径
                                String realPath = getRealPath(photoUri);
                                // A real path is preferred because the merge click rebuilds a
                                // FileProvider URI from new File(frontPath). A stored URI string
                                // does not map to a file under the provider's roots, so
                                // getUriForFile would throw there and the merge would stop with a
                                // toast.
                                frontPath = realPath != null ? realPath : photoUri.toString();
                                
                                Log.d("IdCardActivity", "正面图片已显示，路径: " + frontPath);
                            } else {
                                // 如果decodeImage失败，尝试使用备选方法
                                Log.e("IdCardActivity", "无法解码bitmap，尝试备选加载方案");
                                // The fallback decodes at full resolution with no sampling. Its
                                // result is stored as the URI string, not a resolved path.
                                Bitmap fallbackBitmap = decodeBitmapFallback(photoUri);
                                if (fallbackBitmap != null) {
                                    Bitmap rotatedBitmap = rotateBitmap(fallbackBitmap, photoUri);
                                    frontImageView.setImageBitmap(rotatedBitmap);
                                    frontPath = photoUri.toString();
                                    Log.d("IdCardActivity", "备选方案加载正面图片成功");
                                } else {
                                    toast = Toast.makeText(this, "无法解码图片", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } else {
                            Log.e("IdCardActivity", "ivBtnFront未初始化");
                        }
                    } else {
                        Log.e("IdCardActivity", "photoURI为空");
                        toast = Toast.makeText(this, "图片URI为空", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    Log.e("IdCardActivity", "加载正面图片出错", e);
                    // Side 1 is passed so that the retry or recapture offered by the dialog acts
                    // on the front.
                    showProcessingError(e, 1);
                }
            } else if (requestCode == 102) {
                // Same steps as the front branch, but the result goes to endImageView and endPath,
                // and errors report side 2.
                try {
                    // 确保photoURI不为空
                    if (photoUri == null) {
                        Log.e("IdCardActivity", "photoURI为空，尝试从Intent中获取");
                        if (data != null && data.getData() != null) {
                            photoUri = data.getData();
                            Log.d("IdCardActivity", "从Intent获取URI: " + photoUri);
                        } else {
                            Log.e("IdCardActivity", "无法获取图片URI");
                            Toast.makeText(this, "无法获取图片URI", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    
                    // 验证URI可访问性
                    if (!isUriAccessible(photoUri)) {
                        Log.w("IdCardActivity", "URI可能无法访问: " + photoUri);
                        // 尝试修复URI
                        photoUri = repairOrCreateUri(photoUri);
                        if (photoUri == null) {
                            Log.e("IdCardActivity", "无法修复或创建替代URI");
                            Toast.makeText(this, "无法访问拍摄的照片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Log.d("IdCardActivity", "URI可访问: " + photoUri);
                    }
                    
                    Toast toast;
                    if (photoUri != null) {
                        Log.d("IdCardActivity", "加载反面图片: " + photoUri.toString());
                        if (endImageView != null) {
                            // 使用decodeImage方法处理各种URI类型
                            Bitmap bitmap = decodeImage(photoUri);
                            if (bitmap != null) {
                                // 处理图片旋转
                                Bitmap rotatedBitmap = rotateBitmap(bitmap, photoUri);
                                endImageView.setImageBitmap(rotatedBitmap);
                                
                                // 获取并保存真实路径
                                String realPath = getRealPath(photoUri);
                                endPath = realPath != null ? realPath : photoUri.toString();
                                
                                Log.d("IdCardActivity", "反面图片已显示，路径: " + endPath);
                            } else {
                                // 如果decodeImage失败，尝试使用备选方法
                                Log.e("IdCardActivity", "无法解码bitmap，尝试备选加载方案");
                                Bitmap fallbackBitmap = decodeBitmapFallback(photoUri);
                                if (fallbackBitmap != null) {
                                    Bitmap rotatedBitmap = rotateBitmap(fallbackBitmap, photoUri);
                                    endImageView.setImageBitmap(rotatedBitmap);
                                    endPath = photoUri.toString();
                                    Log.d("IdCardActivity", "备选方案加载反面图片成功");
                                } else {
                                    toast = Toast.makeText(this, "无法解码图片", Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } else {
                            Log.e("IdCardActivity", "ivBtnEnd未初始化");
                        }
                    } else {
                        Log.e("IdCardActivity", "photoURI为空");
                        toast = Toast.makeText(this, "图片URI为空", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showProcessingError(e, 2);
                }
            }
        } else {
            if (resultCode == RESULT_CANCELED) {
                Log.d("IdCardActivity", "拍照被取消");
            } else {
                Log.d("IdCardActivity", "拍照失败，resultCode: " + resultCode);
            }
        }
    }


    /**
     * 尝试修复或创建替代URI
     * @param originalUri 原始URI
     * @return 新的可用URI，如果无法创建则返回null
     */
    public final Uri repairOrCreateUri(Uri originalUri) {
        // For a content URI whose file resolves and exists, the file is wrapped again as a
        // FileProvider URI. In every other case a new empty file in cacheDir/camera is returned,
        // so the caller gets a readable URI with no image data. Null comes back only when creating
        // that file or mapping it to a URI throws.
        Log.d("IdCardActivity", "尝试修复或创建替代URI");
        
        // 如果原始URI是content类型的URI，尝试从中获取文件路径并创建新的URI
        if (originalUri != null && "content".equals(originalUri.getScheme())) {
            String filePath = getRealPath(originalUri);
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    try {
                        // 使用FileProvider创建新URI
                        Uri newUri = FileProvider.getUriForFile(this, "com.mydomain.provider", file);
                        Log.d("IdCardActivity", "已修复URI: " + newUri);
                        return newUri;
                    } catch (Exception e) {
                        Log.w("IdCardActivity", "修复URI失败", e);
                    }
                }
            }
        }
        
        // 如果无法修复，创建一个新的临时文件
        try {
            File tempFile = createBackupImageFile();
            Uri newUri = FileProvider.getUriForFile(this, "com.mydomain.provider", tempFile);
            Log.d("IdCardActivity", "已创建替代URI: " + newUri);
            return newUri;
        } catch (Exception e) {
            Log.w("IdCardActivity", "创建替代URI失败", e);
            return null;
        }
    }
    
    /**
     * 创建备用方案的图片文件
     */
    public final File createBackupImageFile() throws IOException {
        Log.d("IdCardActivity", "使用备用方法创建图片文件");
        // 创建唯一的文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_IDCARD_" + timeStamp + "_";
        
        // 使用应用缓存目录作为备用方案
        File storageDir = new File(getCacheDir(), "camera");
        // The result of mkdirs is not checked. If the folder cannot be made, createTempFile throws
        // IOException to the caller. getRealPath searches this camera folder last.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        Log.d("IdCardActivity", "备用方法 - 创建图片文件: " + image.getAbsolutePath() + ", 目录是否存在: " + storageDir.exists());
        return image;
    }
    
    /**
     * 启动相机应用
     * @param type 1:拍摄正面, 2:拍摄反面
     */
    public final void launchCamera(int type) {
        Log.d("IdCardActivity", "准备启动相机，类型: " + type);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String errorMessage = "";
        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE. The
        // else branch then only shows a toast.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                // 创建图片文件，如果第一次失败则使用备用方案
                photoFile = createTempImageFile();

                // 验证文件是否真正创建成功
                if (photoFile.exists() && photoFile.length() != 0) {
                    Log.d("IdCardActivity", "创建图片文件成功: " + photoFile.getAbsolutePath());
                    Log.d("IdCardActivity", "文件大小: " + photoFile.length() + " bytes");
                } else {
                    Log.w("IdCardActivity", "创建的文件不存在或为空: " + photoFile.getAbsolutePath());
                }

            } catch (IOException ex) {
                // When the cache file cannot be created, a toast is shown and the backup folder in
                // internal cache is tried. If that fails too, the method returns without starting
                // the camera.
                Log.e("IdCardActivity", "无法创建图片文件", ex);
                errorMessage = "无法创建图片文件: " + ex.getMessage();
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();

                // 尝试备用方案：创建一个临时文件
                try {
                    photoFile = createBackupImageFile();
                    Log.d("IdCardActivity", "备用方案 - 创建图片文件成功: " + photoFile.getAbsolutePath());
                } catch (Exception backupException) {
                    Log.e("IdCardActivity", "备用方案也失败", backupException);
                    return;
                }
            }

            try {

                    // 确保父目录存在
                    File parentDir = photoFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                        Log.d("IdCardActivity", "已创建父目录: " + parentDir.getAbsolutePath());
                    }
                    
                    // photoUri is assigned before the camera starts so that onActivityResult can
                    // find the file. If getUriForFile throws, the catch below shows a toast and
                    // photoUri keeps its earlier value.
                    photoUri = FileProvider.getUriForFile(this, "com.mydomain.provider", photoFile);
                    Log.d("IdCardActivity", "创建URI成功: " + photoUri.toString());

                    // 授予URI权限
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // 找到所有可能响应该Intent的应用，并授予URI权限
                    List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }

                    // EXTRA_OUTPUT makes the camera write the full-size photo into the file behind
                    // photoUri instead of returning a small thumbnail in the result intent.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Request codes 101 and 102 tell onActivityResult which side the photo belongs
                    // to. A type other than 1 or 2 starts nothing, although photoUri has already
                    // been replaced.
                    if (type == 1) {
                        startActivityForResult(takePictureIntent, 101);
                        Log.d("IdCardActivity", "启动相机拍摄正面照");
                    } else if (type == 2) {
                        startActivityForResult(takePictureIntent, 102);
                        Log.d("IdCardActivity", "启动相机拍摄反面照");
                    }
            } catch (Exception e) {
                Log.e("IdCardActivity", "启动相机出错", e);
                errorMessage = "启动相机失败: " + e.getMessage();
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else {
            errorMessage = "没有找到相机应用";
            Log.e("IdCardActivity", errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 创建临时图片文件
     */
    public final File createTempImageFile() throws IOException {
        // 创建唯一的文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_IDCARD_" + timeStamp + "_";
        
        // 使用外部缓存目录
        File storageDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, and the internal
        // cache is used instead. Both are the folders onCreate wipes on a fresh start and the
        // first ones getRealPath searches.
        if (storageDir == null) {
            storageDir = getCacheDir(); // 如果外部存储不可用，使用内部缓存
        }
        
        // 确保目录存在
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        
        // Throws IOException when the directory cannot be written. launchCamera catches that and
        // retries through createBackupImageFile.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        Log.d("IdCardActivity", "创建图片文件: " + image.getAbsolutePath() + ", 目录是否存在: " + storageDir.exists());
        return image;
    }
    
    /**
     * 解码图片，处理各种可能的URI类型和异常情况
     * 
     * @param uri 图片URI
     * @return 解码后的Bitmap，如果失败则返回null
     */
    public final Bitmap decodeImage(Uri uri) {
        
        // A null argument falls back to photoUri, and only when both are null does the method
        // return null at once.
        if (uri == null) {
            Log.e("IdCardActivity", "URI为空");
            if (photoUri != null) {
                Log.d("IdCardActivity", "传入URI为空，使用photoURI作为备选: " + photoUri.toString());
                uri = photoUri;
            } else {
                return null;
            }
        }
        
        Log.d("IdCardActivity", "开始解码图片: " + uri.toString());
        
        // Strategy: provider URIs under external_cache are decoded straight from the file. Other
        // URIs get a bounds pass over a content stream, with photoUri as the alternative source. A
        // sampled decode follows, and on failure decodeWithFallbacks. The outer catch retries the
        // whole method on photoUri.
        try {
            // 首先获取图片尺寸，不加载到内存中
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            // 检查是否是我们的FileProvider URI
            if (uri.toString().startsWith("content://com.mydomain.provider/external_cache")) {
                // 尝试直接从文件路径解码
                String filePath = getRealPath(uri);
                if (filePath != null && new File(filePath).exists()) {
                    Log.d("IdCardActivity", "文件存在，直接通过文件路径解码: " + filePath);
                    options.inJustDecodeBounds = true;
                    // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                    // outWidth and outHeight for the sample-size calculation.
                    BitmapFactory.decodeFile(filePath, options);
                    
                    // 计算合适的采样率
                    int height = options.outHeight;
                    int width = options.outWidth;
                    int inSampleSize = 1;
                    
                    // Example: a 4000x3000 picture gives halves of 2000 and 1500. With
                    // inSampleSize 1 both halves meet 1024 and 768, so it doubles to 2. Then 750
                    // is below 768 and the loop stops, giving a 2000x1500 decode. Powers of two
                    // match how the decoder applies the value.
                    if (height > 768 || width > 1024) {
                        final int halfHeight = height / 2;
                        final int halfWidth = width / 2;
                        while ((halfHeight / inSampleSize) >= 768 && (halfWidth / inSampleSize) >= 1024) {
                            inSampleSize *= 2;
                        }
                    }
                    
                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    // RGB_565 stores 2 bytes per pixel with no alpha. A 2000x1500 bitmap then
                    // takes 6,000,000 bytes instead of 12,000,000 with ARGB_8888.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    
                    return BitmapFactory.decodeFile(filePath, options);
                } else if (filePath != null) {
                    // When the path resolves but the file is missing, photoUri's content is copied
                    // into a new cache file, which is measured and decoded. If the copy fails or
                    // leaves the file empty, the error is logged and the stream route below runs.
                    Log.w("IdCardActivity", "文件不存在: " + filePath);
                    
                    // 尝试从原始URI重新创建文件
                    if (photoUri != null) {
                        try {
                            File tempFile = createTempImageFile();
                            copyUriToFile(photoUri, tempFile);
                            
                            if (tempFile.exists() && tempFile.length() > 0) {
                                Log.d("IdCardActivity", "成功创建临时文件: " + tempFile.getAbsolutePath());
                                
                                // 计算合适的采样率
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                                
                                int height = options.outHeight;
                                int width = options.outWidth;
                                int inSampleSize = 1;
                                
                                if (height > 768 || width > 1024) {
                                    final int halfHeight = height / 2;
                                    final int halfWidth = width / 2;
                                    while ((halfHeight / inSampleSize) >= 768 && (halfWidth / inSampleSize) >= 1024) {
                                        inSampleSize *= 2;
                                    }
                                }
                                
                                options.inSampleSize = inSampleSize;
                                options.inJustDecodeBounds = false;
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                options.inPurgeable = true;
                                options.inInputShareable = true;
                                
                                return BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                            }
                        } catch (Exception e) {
                            Log.e("IdCardActivity", "创建临时文件失败", e);
                        }
                    }
                }
            }
            
            // 首先尝试从URI获取输入流
            InputStream is = null;
            // The same options object, still in bounds-only mode, is reused, so a stream decode
            // here only measures the picture.
            try {
                is = getContentResolver().openInputStream(uri);
                if (is != null) {
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    is = null;
                } else {
                    Log.e("IdCardActivity", "无法打开输入流");
                    // 尝试使用photoURI作为备选
                    if (photoUri != null && !photoUri.equals(uri)) {
                        Log.d("IdCardActivity", "尝试使用photoURI作为备选: " + photoUri.toString());
                        is = getContentResolver().openInputStream(photoUri);
                        if (is != null) {
                            BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            is = null;
                            uri = photoUri;
                        } else {
                            Log.e("IdCardActivity", "photoURI也无法打开输入流");
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                Log.e("IdCardActivity", "文件未找到异常: " + uri.toString(), e);
                // 尝试使用photoURI作为备选
                if (photoUri != null && !photoUri.equals(uri)) {
                    Log.d("IdCardActivity", "文件未找到，尝试使用photoURI作为备选: " + photoUri.toString());
                    try {
                        is = getContentResolver().openInputStream(photoUri);
                        if (is != null) {
                            BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            is = null;
                            uri = photoUri;
                        } else {
                            Log.e("IdCardActivity", "photoURI也无法打开输入流");
                            return null;
                        }
                    } catch (Exception ex) {
                        Log.e("IdCardActivity", "photoURI访问失败", ex);
                        return null;
                    }
                } else {
                    // 尝试重新创建文件并获取新的URI
                    try {
                        File tempFile = createTempImageFile();
                        Log.d("IdCardActivity", "尝试重新创建临时文件: " + tempFile.getAbsolutePath());
                        
                        if (tempFile.exists() && tempFile.length() > 0) {
                            // 将文件插入媒体库
                            insertImageToGallery(tempFile);
                            Log.d("IdCardActivity", "重新创建的文件存在");
                            // 获取解码图片尺寸
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                        } else {
                            Log.e("IdCardActivity", "重新创建的文件不存在或为空");
                            return null;
                        }
                        
                        // 使用FileProvider获取URI
                        Uri newUri = FileProvider.getUriForFile(this, "com.mydomain.provider", tempFile);
                        uri = newUri;
                        photoUri = newUri; // 更新原始URI
                    } catch (Exception ex) {
                        Log.e("IdCardActivity", "重新创建文件失败", ex);
                        return null;
                    }
                }
            } catch (Exception e) {
                // Any other failure while measuring ends with null and skips every fallback.
                Log.e("IdCardActivity", "获取图片尺寸失败", e);
                return null;
            }
            
            // 计算图片的采样率，防止OOM
            int height = options.outHeight;
            int width = options.outWidth;
            
            int reqWidth = 1024; // 最大宽度
            int reqHeight = 768; // 最大高度
            int inSampleSize = 1;
            
            // Both halves must still meet the target for the value to grow. A picture larger than
            // 1024x768 in only one direction, such as 3000x600, stays at inSampleSize 1.
            if (height > reqHeight || width > reqWidth) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                
                // 计算最大的inSampleSize值，该值是2的幂，且能让宽高都大于等于请求的宽高
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
            
            // 重新设置选项以加载实际位图
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用RGB_565以减少内存占用
            options.inPurgeable = true;
            options.inInputShareable = true;
            
            Bitmap bitmap = null;
            try {
                // 重新获取输入流并解码
                is = getContentResolver().openInputStream(uri);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    is = null;
                    
                    Log.d("IdCardActivity", "解码图片完成，bitmap: " + (bitmap != null ? "成功" : "失败"));
                    
                    return bitmap;
                } else {
                    Log.e("IdCardActivity", "再次尝试打开输入流失败");
                    // 尝试使用其他方法加载图片
                    return decodeWithFallbacks(uri, options);
                }
            } catch (FileNotFoundException e) {
                Log.e("IdCardActivity", "再次尝试时文件未找到: " + uri.toString(), e);
                // 尝试使用photoURI进行解码
                if (photoUri != null && !photoUri.equals(uri)) {
                    Log.d("IdCardActivity", "尝试使用photoURI进行最终解码: " + photoUri.toString());
                    try {
                        is = getContentResolver().openInputStream(photoUri);
                        if (is != null) {
                            bitmap = BitmapFactory.decodeStream(is, null, options);
                            is.close();
                            is = null;
                            return bitmap;
                        }
                    } catch (Exception ex) {
                        Log.e("IdCardActivity", "photoURI最终解码失败", ex);
                    }
                }
                // 如果所有尝试都失败，使用备用解码方法
                return decodeWithFallbacks(uri, options);
            } catch (Exception e) {
                Log.e("IdCardActivity", "解码图片流失败", e);
                // 尝试使用备用解码方法
                return decodeWithFallbacks(uri, options);
            }
        } catch (Exception e) {
            Log.e("IdCardActivity", "解码图片失败", e);
            // 尝试使用photoURI进行解码
            if (photoUri != null && !photoUri.equals(uri)) {
                Log.d("IdCardActivity", "发生异常，尝试使用photoURI作为最后的备选: " + photoUri.toString());
                try {
                    return decodeImage(photoUri);
                } catch (Exception ex) {
                    Log.e("IdCardActivity", "photoURI作为备选也失败", ex);
                }
            }
            return null;
        }
    }
    
    /**
     * 使用备用方法解码图片
     */
    public final Bitmap decodeWithFallbacks(Uri uri, BitmapFactory.Options options) {
        // Three sources are tried in order with the caller's options, so sampling and pixel format
        // carry over: the resolved file path, the MediaStore _data column, then a copy into a
        // cache file. Null is returned when all three fail.
        try {
            // 1. 尝试直接从文件路径解码
            String filePath = getRealPath(uri);
            if (filePath != null && new File(filePath).exists()) {
                Log.d("IdCardActivity", "使用备用方法 - 直接从文件路径解码: " + filePath);
                return BitmapFactory.decodeFile(filePath, options);
            }
            
            // 2. 尝试使用MediaStore获取图片
            Log.d("IdCardActivity", "尝试使用MediaStore获取图片");
            String[] projection = {MediaStore.Images.Media.DATA};
            // getColumnIndexOrThrow throws when the provider has no _data column, and a null path
            // makes new File throw. Both land in the outer catch and return null, so step 3 is not
            // reached.
            android.database.Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String path = cursor.getString(columnIndex);
                cursor.close();
                if (new File(path).exists()) {
                    Log.d("IdCardActivity", "通过MediaStore获取到文件路径: " + path);
                    return BitmapFactory.decodeFile(path, options);
                }
            } else if (cursor != null) {
                cursor.close();
            }
            
            // 3. 尝试创建临时文件并复制URI内容
            try {
                // Temp files made here are not deleted by this method; onCreate clears both cache
                // directories on the next fresh start.
                File tempFile = createTempImageFile();
                // copyUriToFile reads through the content resolver, so this step also works for
                // URIs that have no filesystem path.
                copyUriToFile(uri, tempFile);
                
                if (tempFile.exists() && tempFile.length() > 0) {
                    Log.d("IdCardActivity", "使用备用方法 - 创建临时文件并解码: " + tempFile.getAbsolutePath());
                    return BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
                }
            } catch (Exception e) {
                Log.e("IdCardActivity", "创建临时文件并解码失败", e);
            }
            
            Log.e("IdCardActivity", "所有备用解码方法都失败");
            return null;
        } catch (Exception e) {
            Log.e("IdCardActivity", "备用解码方法发生异常", e);
            return null;
        }
    }
    
    /**
     * 将URI内容复制到文件
     * 
     * @param sourceUri 源URI
     * @param destFile 目标文件
     * @throws IOException 操作失败时抛出
     */
    public final void copyUriToFile(Uri sourceUri, File destFile) throws IOException {
        // Copies in 4096-byte chunks. FileOutputStream creates or truncates destFile. A null input
        // stream becomes an IOException, and a failure partway through leaves a partial file.
        // Close errors are swallowed so they cannot hide an exception from the copy.
        InputStream in = null;
        OutputStream out = null;
        
        try {
            // 尝试打开源输入流
            in = getContentResolver().openInputStream(sourceUri);
            if (in == null) {
                throw new IOException("无法打开URI输入流: " + sourceUri.toString());
            }
            
            // 创建目标输出流
            out = new FileOutputStream(destFile);
            
            // 复制数据
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
            
            Log.d("IdCardActivity", "成功将URI内容复制到文件: " + destFile.getAbsolutePath());
        } finally {
            // 确保所有资源都被关闭
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
        }
    }
    
    /**
     * 根据URI获取实际的文件路径
     */
    public final String getRealPath(Uri uri) {
        // Returns the path for file URIs directly. For this app's provider it looks up the file
        // name in the external cache, the cache root and then cacheDir/camera. Anything not found
        // there goes to a MediaStore _data query. Other schemes and any failure give null.
        String path = null;
        
        if (uri == null) return null;
        
        try {
            // 检查URI的scheme
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                // 文件URI，直接获取路径
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // 对于我们自定义的FileProvider
                if (uri.getAuthority() != null && uri.getAuthority().equals("com.mydomain.provider")) {
                    String fileName = null;
                    try {
                        // 尝试使用DocumentFile获取文件名
                        DocumentFile doc = DocumentFile.fromSingleUri(this, uri);
                        if (doc != null && doc.exists()) {
                            fileName = doc.getName();
                        } else {
                            // 如果DocumentFile无法获取，尝试从路径片段中提取
                            String uriPath = uri.getPath();
                            if (uriPath != null) {
                                // 只取最后的文件名部分
                                int lastSlash = uriPath.lastIndexOf('/');
                                if (lastSlash != -1 && lastSlash < uriPath.length() - 1) {
                                    fileName = uriPath.substring(lastSlash + 1);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("IdCardActivity", "获取文件名失败", e);
                    }
                    
                    if (fileName != null) {
                        // 依次检查外部缓存目录和内部缓存目录
                        File externalCache = getExternalCacheDir();
                        if (externalCache != null) {
                            File file = new File(externalCache, fileName);
                            if (file.exists()) return file.getAbsolutePath();
                        }
                        
                        // 应用私有目录, and its camera folder that createBackupImageFile uses
                        File filesDir = getCacheDir();
                        File privateFile = new File(filesDir, fileName);
                        if (privateFile.exists()) return privateFile.getAbsolutePath();
                        File backupFile = new File(new File(filesDir, "camera"), fileName);
                        if (backupFile.exists()) return backupFile.getAbsolutePath();
                    }
                }
                
                // 尝试从MediaStore查询图片路径
                try {
                    // This query also runs for this provider's URIs when no cache file matched. A
                    // provider without a _data column yields index -1, and path stays null.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    try (android.database.Cursor cursor = getContentResolver().query(uri, projection, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (columnIndex != -1) {
                                path = cursor.getString(columnIndex);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("IdCardActivity", "MediaStore查询失败，尝试其他方法", e);
                }
            }
        } catch (Exception e) {
            Log.e("IdCardActivity", "获取真实路径失败", e);
        }
        
        return path;
    }
    
    /**
     * 根据EXIF信息旋转图片
     */
    public final Bitmap rotateBitmap(Bitmap bitmap, Uri uri) {
        // EXIF is read from the content stream first and from the resolved file second. Only
        // orientations 90, 180 and 270 are applied. Undefined, normal and mirrored values return
        // the bitmap unchanged, as does any failure to read EXIF.
        if (uri == null) return bitmap;
        
        try {
            ExifInterface exif = null;
            
            // 优先使用ContentResolver获取EXIF信息
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // try-with-resources closes the stream. An IOException from opening it or parsing
                // EXIF goes to the outer catch, which returns the original bitmap.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        exif = new ExifInterface(in);
                    }
                }
            }
            
            // 如果上面的方法失败，尝试使用文件路径
            if (exif == null) {
                String path = getRealPath(uri);
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        exif = new ExifInterface(file.getAbsolutePath());
                    }
                }
            }
            
            // 如果仍然无法获取EXIF信息，返回原始bitmap
            if (exif == null) return bitmap;
            
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    return bitmap; // 不需要旋转
            }
            
            // Example: a 2000x1500 bitmap with ROTATE_90 becomes 1500x2000, with filtering on. The
            // input is recycled when a new bitmap is produced, so callers must use only the
            // returned object.
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
            // 回收原始bitmap以释放内存
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            
            return rotatedBitmap;
        } catch (Exception e) {
            Log.e("IdCardActivity", "旋转图片失败", e);
            return bitmap; // 出错时返回原始bitmap
        }
    }
    
    /**
     * 将图片插入到系统媒体库
     */
    public final void insertImageToGallery(File imageFile) {
        // Adds a MediaStore row pointing at the file's absolute path, then sends a scan broadcast
        // for the same file. A failure in either step is only logged, and the caller goes on
        // regardless.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
            
            ContentResolver resolver = getContentResolver();
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            // 通知媒体库更新
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(imageFile);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            
            Log.d("IdCardActivity", "图片已保存到图库并通知更新");
        } catch (Exception e) {
            Log.e("IdCardActivity", "保存图片到图库失败", e);
        }
    }

    public static boolean deleteRecursively(File file) {
        // Deletes depth-first and stops at the first child that cannot be deleted, returning false
        // and leaving the rest in place. A path that is neither a directory nor a file returns
        // false. When listFiles returns null, the directory itself is still attempted.
        boolean flag=false;
        if (file.isDirectory()) {
            // 递归遍历目录下的所有文件和子目录
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if(!(flag=deleteRecursively(child))) return false;
                }
            }
            // 删除空目录
            flag=file.delete();
        } else if (file.isFile()) {
            // 删除文件
            flag=file.delete();
        }
        return flag;
    }
    /**
     * Built during field initialization, which happens on the main thread, so the no-argument
     * Handler binds to the main Looper. ApiClient replies therefore update views on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    public final ResultHandler resultHandler=new ResultHandler();
    /**
     * One task per activity. The first merge schedules it once on AppState.timer, and onDestroy
     * cancels it so no polls run after the screen is gone.
     */
    public final StatusPollTask statusTimer=new StatusPollTask();
    class StatusPollTask extends TimerTask {
        @Override
        public final void run() {
            // Runs on the Timer's thread, so it only starts an async request and leaves UI work to
            // resultHandler. Ticks do nothing while AppState.tasks is empty.
            int cnt=AppState.tasks.size();
            if (cnt==0) {
                Log.d("@@@Timer idcard cnt", "0");
                return ;
            }
            String uuid=AppState.currentTaskId();
            // With AppState.currentTaskId() returning "abc", the request goes to BASE_URL +
            // "/finishstatus/abc", and the reply is delivered to resultHandler.
            String statUrl= String.format("%s/finishstatus/%s",AppState.BASE_URL,uuid);
            Log.d("@@@Timer idcard status", uuid);
            ApiClient.fetch(resultHandler,statUrl);
        }
    }
    @SuppressLint("HandlerLeak")
    public class ResultHandler extends Handler {

        @Override
       public void handleMessage(Message msg) {
            // Expects msg.obj to carry the local file path. The file is decoded at full size
            // without sampling. A failed decode sets a null bitmap and clears the view, and the UI
            // still switches to save mode and dismisses the dialog.
            if(AppState.MSG_DOWNLOAD_DONE==msg.what)
            {
                lastImagePath=msg.obj.toString();
                Bitmap mergeImage = BitmapFactory.decodeFile(lastImagePath);
                frontImageView.setImageBitmap(mergeImage);
                frontButton.setVisibility(View.GONE);
                endButton.setVisibility(View.GONE);
                mergeButton.setVisibility(View.GONE);
                endImageView.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                progressDialog.dismiss();

            }
            else if(AppState.MSG_SIGN==msg.what)
            {
                try {
                    Bundle b = msg.getData();
                    String info = b.getString("result");
                    JSONObject res_sign = new JSONObject(info);
                    Log.d("req_msg_sign", res_sign.getString("code"));
                } catch (Exception e) {
                    // 捕获所有异常并打印堆栈信息
                    e.printStackTrace();
                }
            }
            else if(AppState.MSG_PROGRESS==msg.what)
            {
                // A null msg.obj shows "..." in place of progress text.
                String msg_text="...";
                if(msg.obj!=null)
                {
                   msg_text=(String) msg.obj;
                }
                progressDialog.setMessage(String.format("大约3分钟，处理中 %s",msg_text));
            }
            else if(MSG_RESULT==msg.what)
             {

                // Poll reply JSON with "status" and "code". On "success" the download starts into
                // resultHandler and AppState records status 1 and the code. Any other status waits
                // for the next tick, 35 seconds later.
                try {
                    Bundle b = msg.getData();
                    String info = b.getString("result");
                    JSONObject obj = new JSONObject(info);
                    String status = obj.getString("status");
                    String fin_uuid = obj.getString("code");

                    Log.d("@@@fin_id_msg_status",status);
                    Log.d("@@@fin_id_msg_sign", fin_uuid);
                    if(status.equals("success"))
                    {
                        // With code "x1" the file is fetched from BASE_URL + "/downloadfile/x1".
                        String result_url= String.format("%s/downloadfile/%s",AppState.BASE_URL,fin_uuid);
                        ApiClient.downloadFile(result_url,resultHandler);
                        AppState.setStatus(1);
                        AppState.saveCode(fin_uuid);
                    }
                    else
                    {
                        Log.d("@@@download_url ","wait_for_a_while");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else
             {
                 Log.d("@@@idcard: 消息类型错误", Integer.toString(msg.what));
             }
        }
    }
    public final void showProcessingError(Exception e, int type) {
            Log.d("IdCardActivity", "尝试备选异常处理方法");
            // A null exception message still concatenates as the text "null".
            String errorMessage = "处理照片失败: " + e.getMessage();
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        String positiveText;
        // A FileNotFoundException, or a message containing "ENOENT", offers a new capture through
        // CardOptionClickListener. Every other error offers a retry through
        // ReloadCardImageListener. Both receive the side so they act on the right image.
        if (!(e instanceof FileNotFoundException) && !errorMessage.contains("ENOENT")) {
            // 提供重试选项
            builder = new AlertDialog.Builder(this)
                    .setTitle("处理失败")
                    .setMessage("处理照片时出错，是否重试？");
            listener = new ReloadCardImageListener(this,type);
            positiveText = "重试";
        } else {
            // 引导用户重新拍摄照片
            builder = new AlertDialog.Builder(this)
                    .setTitle("照片访问失败")
                    .setMessage("无法访问拍摄的照片，请检查存储权限后重新拍摄。");
            listener = new CardOptionClickListener(this,type);
            positiveText = "重新拍摄";
        }
        builder.setPositiveButton(positiveText, listener)
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    public final void onDestroy() {
        // Cancelling a task that was never scheduled just returns false. The shared helper is put
        // back only if it still belongs to this instance, so a newer instance's helper is not
        // overwritten.
        statusTimer.cancel();
        if (AppState.permissionHelper != null && AppState.permissionHelper.activity == this) {
            AppState.permissionHelper = replacedPermissionHelper;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //返回键
        if (item.getItemId()==android.R.id.home)
        {
            finish();
        }
        // Returns true for every item, including ones it does not handle, so no item falls through
        // to the default handling.
        return true;
    }
    @Override
    public final void onPause() {
        // pageEnd here pairs with pageStart in onResume, so each visible interval of the screen is
        // reported once.
        ActivityTracker.pageEnd(getApplicationContext(),"IdCard");
        super.onPause();
    }

    @Override
    public final void onResume() {
        ActivityTracker.pageStart(getApplicationContext(),"IdCard");
        super.onResume();
    }
    /**
     * 判断URI是否可访问
     * @param uri 要检查的URI
     * @return 如果URI可访问返回true，否则返回false
     */
    public final boolean isUriAccessible(Uri uri) {
        // Opens and closes a stream only to test access; it does not check whether the content is
        // an image, so an empty file counts as accessible. When opening throws, file URIs get a
        // second chance through File.exists and File.canRead.
        if (uri == null) {
            return false;
        }
        
        ContentResolver resolver = getContentResolver();
        try {
            // 尝试打开输入流来验证URI是否可访问
            InputStream inputStream = resolver.openInputStream(uri);
            if (inputStream != null) {
                inputStream.close();
                return true;
            }
        } catch (Exception e) {
            Log.w("IdCardActivity", "检查URI可访问性时出错: " + uri, e);
        }
        
        // 检查对于file URI，直接验证文件是否存在
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.exists() && file.canRead();
        }
        
        return false;
    }

    /**
     * 备用方案：使用传统方式加载位图
     * 当标准方法失败时尝试其他解码方式
     */
    public final Bitmap decodeBitmapFallback(Uri uri) {
        // Decodes at full resolution with no EXIF handling. Methods 1 and 2 return whatever their
        // decoder yields, null included, and only an exception moves on to the next method. Method
        // 3 runs only for content URIs.
        if (uri == null) {
            return null;
        }
        
        Log.d("IdCardActivity", "使用备选方法加载位图: " + uri);
        
        try {
            // 方法1: 尝试使用MediaStore直接加载
            try {
                Bitmap bitmap = android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                Log.d("IdCardActivity", "备选方法1加载成功");
                return bitmap;
            } catch (Exception e1) {
                Log.w("IdCardActivity", "备选方法1失败", e1);
            }
            
            // 方法2: 尝试使用输入流加载
            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    Log.d("IdCardActivity", "备选方法2加载成功");
                    return bitmap;
                }
            } catch (Exception e2) {
                Log.w("IdCardActivity", "备选方法2失败", e2);
            }
            
            // 方法3: 对于content URI，尝试复制到临时文件后加载
            if ("content".equals(uri.getScheme())) {
                try {
                    // This temp file in the internal cache is not deleted here; onCreate clears
                    // the cache on the next fresh start.
                    File tempFile = File.createTempFile("temp_image", ".jpg", getCacheDir());
                    copyUriToFile(uri, tempFile);
                    Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                    Log.d("IdCardActivity", "备选方法3加载成功");
                    return bitmap;
                } catch (Exception e3) {
                    Log.w("IdCardActivity", "备选方法3失败", e3);
                }
            }
        } catch (Exception e) {
            Log.e("IdCardActivity", "备选方法加载位图异常", e);
        }
        
        return null;
    }

    @Override
    public final void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onCreate, once the views exist, so this restoreImages call is the one that
        // can show the saved pictures. onCreate restores the same keys first.
        super.onRestoreInstanceState(savedInstanceState);
        // 恢复状态
        frontPath = savedInstanceState.getString("front_path", "");
        endPath = savedInstanceState.getString("end_path", "");
        String uriString = savedInstanceState.getString("photo_uri");
        if (uriString != null) {
            photoUri = Uri.parse(uriString);
        }
        restoreImages();
    }

    @Override
    public final void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 保存状态
        outState.putString("front_path", frontPath);
        outState.putString("end_path", endPath);
        if (photoUri != null) {
            outState.putString("photo_uri", photoUri.toString());
        }
    }

    public final void restoreImages() {
        try {
            // 恢复正面图片
            if (!TextUtils.isEmpty(frontPath) && frontImageView != null) {
                File frontFile = new File(frontPath);
                if (frontFile.exists()) {
                    Log.d("IdCardActivity", "恢复正面图片: " + frontPath);
                    File photoFile = new File(frontPath);
                    photoUri = FileProvider.getUriForFile(this,
                            "com.mydomain.provider",
                            photoFile);
                    
                    Bitmap bitmap = decodeImage(photoUri);
                    if (bitmap != null) {
                        Bitmap rotatedBitmap = rotateBitmap(bitmap, photoUri);
                        frontImageView.setImageBitmap(rotatedBitmap);
                    }
                }
            }
            
            // 恢复反面图片
            if (!TextUtils.isEmpty(endPath) && endImageView != null) {
                File endFile = new File(endPath);
                if (endFile.exists()) {
                    Log.d("IdCardActivity", "恢复反面图片: " + endPath);
                    File photoFile = new File(endPath);
                    photoUri = FileProvider.getUriForFile(this,
                            "com.mydomain.provider",
                            photoFile);
                    
                    Bitmap bitmap = decodeImage(photoUri);
                    if (bitmap != null) {
                        Bitmap rotatedBitmap = rotateBitmap(bitmap, photoUri);
                        endImageView.setImageBitmap(rotatedBitmap);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("IdCardActivity", "恢复图片失败", e);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // If CAMERA appears in the answer, a grant launches the pending side and a denial offers
        // the settings dialog; either way the pending side is cleared. Otherwise the request
        // counts as fully granted when no entry is denied. An interrupted request arrives with
        // empty arrays and also counts as granted, so startCapture checks again.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            // 检查是否允许了CAMERA权限
            boolean cameraGranted = false;
            boolean permissionFound = false;
            
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.CAMERA)) {
                    permissionFound = true;
                    cameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    break;
                }
            }
            
            if (permissionFound) {
                if (cameraGranted) {
                    if (pendingCaptureSide != -1) {
                        launchCamera(pendingCaptureSide);
                    }
                } else {
                    // 用户拒绝了CAMERA权限，显示设置引导
                    List<String> deniedPermissions = new ArrayList<>();
                    deniedPermissions.add(Manifest.permission.CAMERA);
                    
                    new AlertDialog.Builder(this)
                            .setTitle("权限需要")
                            .setMessage("请在设置中手动开启相机权限，以使用身份证扫描功能。\n\n点击\"去设置\"按钮前往应用权限设置页面。")
                            .setPositiveButton("去设置", new PermissionDialogListener(0, AppState.permissionHelper))
                            .setNegativeButton("取消", null)
                            .show();
                }
                pendingCaptureSide = -1;
            } else {
                // 对于其他权限，检查是否全部授予
                boolean allGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted && pendingCaptureSide != -1) {
                    // 其他权限都授予了，重新检查并启动相机
                    startCapture(pendingCaptureSide);
                }
            }
        }
    }

    /**
     * Restores saved paths, makes the shared permission helper ask through this screen, clears
     * both cache directories on a fresh start, and wires the capture, merge and save controls.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_card);
        
        // 检查并恢复Activity状态
        if (savedInstanceState != null) {
            frontPath = savedInstanceState.getString("front_path", "");
            endPath = savedInstanceState.getString("end_path", "");
            String uriString = savedInstanceState.getString("photo_uri");
            if (uriString != null) {
                photoUri = Uri.parse(uriString);
            }
            
            // 恢复图片显示
            restoreImages();
        }
        
        // 检查权限
        // Each instance asks through its own helper; the one it replaces is put back at destroy.
        replacedPermissionHelper = AppState.permissionHelper;
        AppState.permissionHelper = new PermissionHelper(this, new PermissionCallback());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 清除缓存目录; a recreated screen keeps them, since its restored paths point there
        Context context = getApplicationContext();
        try {
            File cache_dir = context.getCacheDir();
            // deleteRecursively removes the cache folders themselves too. The later file-creation
            // methods recreate them with mkdirs, and the external cache is wiped only when it
            // exists.
            if (savedInstanceState == null && cache_dir != null && cache_dir.isDirectory()) {
                deleteRecursively(cache_dir);
            }
            File ex_file = context.getExternalCacheDir();
            if (savedInstanceState == null && ex_file != null && ex_file.isDirectory()) {
                deleteRecursively(ex_file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化UI组件
        frontImageView = findViewById(R.id.ivBtnFront);
        // The image view and the button for each side start the same capture flow.
        frontImageView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                int type=1;
                startCapture(type);
            }
        });
        endImageView = findViewById(R.id.ivBtnEnd);
        endImageView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                int type=2;
                startCapture(type);
            }
        });
        
        frontButton = findViewById(R.id.bt_front);
        frontButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                int type=1;
                startCapture(type);
            }
        });
        endButton = findViewById(R.id.bt_end);
        endButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                int type=2;
                startCapture(type);
            }
        });

        mergeButton = findViewById(R.id.bt_merge);
        mergeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (frontPath.isEmpty()) {
                    Toast.makeText(IdCardActivity.this, "身份证正面未上传", Toast.LENGTH_LONG).show();
                    return;
                }
                if (endPath.isEmpty()) {
                    Toast.makeText(IdCardActivity.this, "身份证反面未上传", Toast.LENGTH_LONG).show();
                    return;
                }
                Log.d("IdCardActivity", "合并正面: " + frontPath);
                Log.d("IdCardActivity", "合并反面: " + endPath);
                
                // 存放打开文件的流
                ArrayList<InputStream> inputStreams = new ArrayList<>();
                // 存放打开文件的系统裸名
                ArrayList<String> fileName = new ArrayList<>();
                try {
                    Uri frontUri, endUri;
                    // SDK versions above N get FileProvider content URIs. Version N itself and
                    // older use file URIs.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                        frontUri = androidx.core.content.FileProvider.getUriForFile(
                                getApplicationContext(),
                                "com.mydomain.provider", 
                                new File(frontPath));
                        endUri = androidx.core.content.FileProvider.getUriForFile(
                                getApplicationContext(),
                                "com.mydomain.provider", 
                                new File(endPath));
                    } else {
                        frontUri = Uri.fromFile(new File(frontPath));
                        endUri = Uri.fromFile(new File(endPath));
                    }
                    
                    // 处理正面照片的输入流
                    DocumentFile documentFile = DocumentFile.fromSingleUri(IdCardActivity.this, frontUri);
                    InputStream inputStream = getContentResolver().openInputStream(frontUri);
                    inputStreams.add(inputStream);
                    fileName.add(documentFile.getName());
                    
                    // 处理反面照片的输入流
                    DocumentFile documentFile1 = DocumentFile.fromSingleUri(IdCardActivity.this, endUri);
                    InputStream inputStream1 = getContentResolver().openInputStream(endUri);
                    inputStreams.add(inputStream1);
                    fileName.add(documentFile1.getName());
                    
                    // 状态轮询任务只调度一次
                    if (!mergeStarted) {
                         mergeStarted=true;
                        // The first poll runs 5 seconds after the first merge, then every 35
                        // seconds until onDestroy.
                        AppState.timer.schedule(statusTimer, 5000, 35000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(IdCardActivity.this, "文件处理失败，请检查图片文件是否损坏", Toast.LENGTH_LONG).show();
                    // 关闭所有打开的输入流
                    for (InputStream stream : inputStreams) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    return;
                }

                // Example: with FILE_PREFIX "P" and MSG_SIGN equal to 3, sess_id is "P_3" and the
                // URL is BASE_URL + "/multifile/3/P_3".
                int msg_type=AppState.MSG_SIGN;
                String sess_id= AppState.FILE_PREFIX+"_"+msg_type;
                AppState.setFileName(sess_id);
                String url=String.format("%s/multifile/%s/%s",AppState.BASE_URL,msg_type,sess_id);
                ApiClient.uploadFiles(msg_type,resultHandler,url,inputStreams, fileName);
                // The shared progress, busy and aborted flags are reset before DownloadWaitThread
                // starts with this activity.
                AppState.progress=0;
                AppState.busy=false;
                AppState.aborted=false;
                progressDialog.show();
                DownloadWaitThread checkFinish=new DownloadWaitThread(IdCardActivity.this);
                checkFinish.start();
            }
        });
        
        saveButton = findViewById(R.id.bt_save);
        saveButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Does nothing until a merged image has been downloaded.
                if(lastImagePath.isEmpty()){return;}
                DensityUtils.saveImage(getApplicationContext(),lastImagePath);
            }
        });


        // Created last in onCreate. The merge listener uses it, but a click can only arrive after
        // onCreate returns.
        progressDialog =new ProgressDialog(IdCardActivity.this);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("处理中...");
        progressDialog.setCancelable(false);
    }

    /**
     * 检查权限后启动相机
     * @param type 1:扫描正面, 2:扫描反面
     */
    public final void startCapture(int type) {
        // Set first so that a permission answer arriving later knows which side to capture. The
        // checks run in order: camera, storage through the shared helper, then a direct storage
        // check by API level when no helper exists.
        pendingCaptureSide = type;
        
        // 首先检查CAMERA权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PermissionHelper.REQUEST_CODE);
            return;
        }
        
        // 检查其他必要权限是否准备就绪
        if (AppState.permissionHelper != null && !AppState.permissionHelper.hasStoragePermission()) {
            // 权限未就绪，交由PermissionHelper处理
            AppState.permissionHelper.requestStoragePermission();
            return;
        }
        
        // 如果没有PermissionHelper，检查基本的存储权限
        if (AppState.permissionHelper == null) {
            // API 33 and above ask for READ_MEDIA_IMAGES; lower versions ask for
            // READ_EXTERNAL_STORAGE. Each uses REQUEST_CODE, so the answer reaches
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, PermissionHelper.REQUEST_CODE);
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_CODE);
                    return;
                }
            }
        }
        
        // 权限检查通过，启动相机
        launchCamera(type);
        pendingCaptureSide = -1;
    }
}
