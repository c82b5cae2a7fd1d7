/*
 * Collects a PDF, an optional watermark image and text-style settings, and keeps a live preview
 * and the sign button in step with them. Picker results arrive in onActivityResult and land in
 * pdfUri, imageUri and their name labels. The seek bars, text field and timestamp box feed
 * updateValueLabels, updatePreview and updateSignButtonState. PdfSignTask watermarks the PDF off
 * the main thread, then either finishes the screen or shows a failure dialog. A running task is
 * carried across a screen rebuild through the non-configuration instance, and the new screen
 * re-attaches it and shows its own progress dialog.
 */
package com.example.magictools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.stat.ActivityTracker;

import app.listeners.CheckedChangeDispatcher;
import app.listeners.DismissAndPermissionListener;
import app.listeners.DismissClickListener;
import app.listeners.DispatchClickListener;
import app.listeners.PickMediaClickListener;
import app.listeners.ProcessPdfClickListener;
import app.listeners.SignTextWatcher;

import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.LocalFile;

import files.FileUtils;

import state.AppState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PdfAddSignActivity extends AppCompatActivity {
    /**
     * Set only from the PDF picker result (request code 1); while it is null the sign button stays
     * disabled.
     */
    public Uri pdfUri;
    /**
     * Set from the first item of the image picker result (request code 2); it plays no part in
     * enabling the sign button.
     */
    public Uri imageUri;

    public Button pickPdfButton;
    public TextView pdfPathText;
    public Button signButton;

    public EditText textInput;
    public SeekBar opacitySeekBar;
    public SeekBar rotationSeekBar;

    public SeekBar textSizeSeekBar;
    public Spinner positionSpinner;
    public Spinner fontSpinner;
    public CheckBox timestampCheckBox;
    public TextView previewText;
    public TextView opacityLabel;
    public TextView rotationLabel;
    public TextView textSizeLabel;
    public Button pickImageButton;
    public TextView imageNameText;
    /** The watermark task under way, handed on when the screen is recreated (turned). */
    public PdfSignTask signTask;

    /**
     * Hands the running task, or null, to the screen that replaces this one on a configuration
     * change; onCreate reads it back with getLastCustomNonConfigurationInstance.
     */
    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return signTask;
    }

    /**
     * The progress dialog belongs to this screen's window, so it is dismissed before the screen
     * goes. The task itself is not cancelled here.
     */
    @Override
    public final void onDestroy() {
        if (signTask != null) {
            signTask.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and empty intents are ignored without a message; only request codes 1
        // (PDF) and 2 (image) are handled.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 2) {
                // 图片选择结果处理
                List<LocalFile> mSelectedCollection  = MultiMediaSetting.obtainLocalFileResult(data);
                if (mSelectedCollection != null && !mSelectedCollection.isEmpty()) {
                    // Only the first selected item is used, even if the picker returned several.
                    imageUri = mSelectedCollection.get(0).getUri();
                    String name = FileUtils.getFileName(
                            this.getApplicationContext(),imageUri);
                    imageNameText.setText(name);
                    imageNameText.setTextColor(ContextCompat.getColor(this,R.color.text_selected));
                    Toast.makeText(this, "图片水印已选择", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "未选择图片", Toast.LENGTH_SHORT).show();
                }
            }
            else if (requestCode == 1) {
                // PDF文件选择结果处理
                Uri uri = data.getData();
                if (uri != null)
                {
                    pdfUri = uri;
                    String name = FileUtils.getFileName(
                            this.getApplicationContext(),
                            uri);
                    pdfPathText.setText(name);
                    pdfPathText.setTextColor(ContextCompat.getColor(this,R.color.text_selected));
                    // Only the PDF branch refreshes the button, because the button depends on the
                    // PDF and the text, not on the image.
                    updateSignButtonState();
                    Toast.makeText(this, "PDF文件已选择", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_addsign);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 检查存储权限
        if (!AppState.permissionHelper.hasStoragePermission()) {
            // 检查永不询问，使用反射调用私有方法
            boolean shouldRequestPermission = true;
            
            // Reads the helper's private denial state by method name. If either method is missing
            // or an invocation throws, the catch falls back to asking again.
            try {
                // 使用反射访问私有方法
                java.lang.reflect.Method isPermissionDeniedByUserMethod = 
                        AppState.permissionHelper.getClass().getDeclaredMethod("isPermissionDeniedByUser", String.class);
                java.lang.reflect.Method getDenialCountMethod = 
                        AppState.permissionHelper.getClass().getDeclaredMethod("getDenialCount", String.class);
                
                // 设置方法为可访问（突破private限制）
                isPermissionDeniedByUserMethod.setAccessible(true);
                getDenialCountMethod.setAccessible(true);
                
                // 根据Android版本选择不同的权限
                String permission;
                // API 33 and above check the media-images permission, and older releases check
                // read-external-storage, so the denial state is looked up for the permission that
                // applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = Manifest.permission.READ_MEDIA_IMAGES;
                } else {
                    permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                }
                
                // 调用私有方法获取权限状态
                boolean isDeniedByUser = (Boolean) isPermissionDeniedByUserMethod.invoke(AppState.permissionHelper, permission);
                int denialCount = (Integer) getDenialCountMethod.invoke(AppState.permissionHelper, permission);
                
                // 如果用户拒绝次数达到2次，就不再主动申请权限
                if (isDeniedByUser && denialCount >= 2) {
                    shouldRequestPermission = false;
                }
                
            } catch (Exception e) {
                // 如果反射调用失败，使用安全的默认值
                e.printStackTrace();
                shouldRequestPermission = true;
            }
            
            // 确保每次进入页面都会申请权限（除非被永久拒绝）
            if (shouldRequestPermission || AppState.forceRationale) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_launcher_foreground)
                        .setTitle("提示：使用该功能需要以下权限")
                        .setMessage("1.为了能够导入和处理文件，需要访问文件管理权限\n2.为了保存处理好的文件，需要访问相册权限")
                        .setNegativeButton("关闭", new DismissClickListener())
                        .setPositiveButton("同意",new DismissAndPermissionListener() )
                        .create();
                dialog.setCancelable(true);
                dialog.show();
            }
        }

        pickPdfButton = findViewById(R.id.btn_pick_pdf);
        pdfPathText = findViewById(R.id.tv_pdf_path);
        signButton = findViewById(R.id.btn_sign);

        textInput = findViewById(R.id.et_watermark_text);
        opacitySeekBar = findViewById(R.id.seek_bar_opacity);
        rotationSeekBar = findViewById(R.id.seek_bar_rotation);
        textSizeSeekBar = findViewById(R.id.seek_bar_text_size);
        positionSpinner = findViewById(R.id.spinner_position);
        fontSpinner = findViewById(R.id.spinner_font);
        timestampCheckBox = findViewById(R.id.cb_add_timestamp);
        previewText = findViewById(R.id.tv_preview_text);
        opacityLabel = findViewById(R.id.tv_opacity_value);
        rotationLabel = findViewById(R.id.tv_rotation_value);
        textSizeLabel = findViewById(R.id.tv_text_size_value);
        pickImageButton = findViewById(R.id.btn_pick_image);
        imageNameText = findViewById(R.id.tv_image_name);

        // 设置默认值
        opacitySeekBar.setProgress(65);
        rotationSeekBar.setProgress(45);
        textSizeSeekBar.setProgress(16);
        updateValueLabels();

        pickPdfButton.setOnClickListener(new DispatchClickListener(0, this));

        pickImageButton.setOnClickListener(new PickMediaClickListener(0, this));

        textInput.addTextChangedListener(new SignTextWatcher(this));
        
        // One listener class serves all three bars, because every change refreshes all labels and
        // the whole preview rather than a single value.
        opacitySeekBar.setOnSeekBarChangeListener(new PreviewProgressListener(this));

        rotationSeekBar.setOnSeekBarChangeListener(new PreviewProgressListener(this));

        textSizeSeekBar.setOnSeekBarChangeListener(new PreviewProgressListener(this));

        timestampCheckBox.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0));

        signButton.setOnClickListener(new ProcessPdfClickListener(0, this));

        // 设置Spinner适配器
        ArrayAdapter<CharSequence> positionAdapter = ArrayAdapter.createFromResource(this,
                R.array.watermark_position_options, android.R.layout.simple_spinner_item);
        positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        positionSpinner.setAdapter(positionAdapter);

        ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(this,
                R.array.watermark_font_options, android.R.layout.simple_spinner_item);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontSpinner.setAdapter(fontAdapter);
        
        // 初始化预览
        updatePreview();
        updateSignButtonState();

        // A task started by the screen this one replaces reports here, behind its own dialog.
        PdfSignTask runningTask = (PdfSignTask) getLastCustomNonConfigurationInstance();
        if (runningTask != null) {
            runningTask.activity = this;
            runningTask.onPreExecute();
        }
    }

    /**
     * Fixes the touch start and stop callbacks as no-ops, so subclasses supply only
     * onProgressChanged.
     */
    public abstract static class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) { }
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) { }
    }

    /**
     * Refreshes the value labels and the preview while a seek bar moves.
     */
    public static final class PreviewProgressListener extends EmptySeekBarListener {
        public final PdfAddSignActivity activity;

        public PreviewProgressListener(PdfAddSignActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            activity.updateValueLabels();
            activity.updatePreview();
        }
    }
    
    /**
     * 异步PDF签名处理类
     */
    public final class PdfSignTask extends AsyncTask<WatermarkHelper.WatermarkConfig, Void, File> {
        /**
         * Replaced in each onPreExecute call, so after a rebuild it refers to the dialog of the
         * newest screen.
         */
        public ProgressDialog progressDialog;
        /** The screen shown: a screen recreated while the task runs takes it over in onCreate. */
        public PdfAddSignActivity activity = PdfAddSignActivity.this;
        
        @Override
        public final void onPreExecute() {
            // Also called by hand from onCreate on a rebuilt screen, so it must stay repeatable.
            // Each call records the task on the current activity and opens a dialog that the back
            // key cannot close.
            super.onPreExecute();
            // 显示加载对话框
            activity.signTask = this;
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在添加水印...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        
        @Override
        public final File doInBackground(WatermarkHelper.WatermarkConfig... configs) {
            // An exception from the watermarking is printed and becomes a null result, which
            // onPostExecute treats as failure.
            File outputFile = null;
            // The URI and context come from the outer instance that created the task, and only the
            // first config is used.
            try {
                // 在后台线程处理PDF水印
                outputFile = WatermarkHelper.addWatermarkToPdf(PdfAddSignActivity.this,pdfUri, configs[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return outputFile;
        }
        
        @Override
        public final void onPostExecute(File outputFile) {
            super.onPostExecute(outputFile);
            
            // 关闭加载对话框
            progressDialog.dismiss();
            // Cleared so that a later rebuild neither retains nor re-attaches a finished task.
            activity.signTask = null;

            // Success needs a non-null file that exists. A null result or a missing file shows the
            // failure dialog on the current screen instead.
            if (outputFile != null && outputFile.exists()) {
                // Records status 1 in shared AppState before finishing; ScanFilePage sets the same
                // value after a finished download.
                AppState.setStatus(1);
                // 完成PDF添加水印，结束页面
                activity.finish();
            } else {
                // 显示错误对话框
                new androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle("操作失败")
                        .setMessage("添加水印失败，请解除PDF文件编辑权限限制")
                        .setPositiveButton("确定", null)
                        .show();
            }
        }
    }

    /**
     * The button is enabled only with a PDF and non-blank trimmed text. For example, text "  "
     * trims to empty and leaves it grey with light-grey text, while an enabled button is purple
     * with white text.
     */
    public final void updateSignButtonState() {
        boolean hasPdf = pdfUri != null;
        boolean hasWatermarkText = !textInput.getText().toString().trim().isEmpty();

        signButton.setEnabled(hasPdf && hasWatermarkText);
        if(hasPdf && hasWatermarkText){
            signButton.setBackgroundTintList(ContextCompat.getColorStateList(this,R.color.purple_500));
            signButton.setTextColor(Color.WHITE);
        }else{
            signButton.setBackgroundTintList(ColorStateList.valueOf(Color.GRAY));
            signButton.setTextColor(Color.LTGRAY);
        }
    }

    public final void updateValueLabels() {
        // The doubled %% prints a literal percent sign, so progress 65 shows as 透明度: 65%. Each
        // label shows the raw progress value.
        opacityLabel.setText(String.format("透明度: %d%%", opacitySeekBar.getProgress()));
        rotationLabel.setText(String.format("旋转角度: %d°", rotationSeekBar.getProgress()));
        textSizeLabel.setText(String.format("文字大小: %dpx", textSizeSeekBar.getProgress()));
    }

    public final void updatePreview() {
        String text = textInput.getText().toString().trim();
        // Empty or blank input falls back to placeholder text, so the preview is never blank.
        if (text.isEmpty()) {
            text = "预览文本";
        }

        if (timestampCheckBox.isChecked()) {
            // The time is read at each call, to the minute, so the preview's time changes only
            // when something triggers a refresh.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            text += " - " + timestamp;
        }

        // Progress is treated as a percentage and scaled to an alpha of 0–255, with truncation.
        // For example, 65 gives 0.65 × 255 = 165.75, so alpha 165.
        int opacity = (int) ((opacitySeekBar.getProgress() / 100.0f) * 255);
        int fontSize = textSizeSeekBar.getProgress();
        previewText.setText(text);
        previewText.setTextColor(Color.argb(opacity, 102, 102, 102));
        // The size is halved before use, so the default 16 previews at 8 scaled pixels, the unit
        // setTextSize(float) takes.
        previewText.setTextSize(fontSize / 2.0f);
    }
    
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
    public final void onPause() {
        // Ends the tracked page session named PdfAddSign; onResume starts a session under the same
        // name.
        ActivityTracker.pageEnd(getApplicationContext(), "PdfAddSign");
        super.onPause();
    }

    @Override
    public final void onResume() {
        ActivityTracker.pageStart(getApplicationContext(), "PdfAddSign");
        super.onResume();
    }
}
