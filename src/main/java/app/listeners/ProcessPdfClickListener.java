/*
 * Type 0 checks storage permission and then whether a PDF has been chosen before collecting the
 * form into a WatermarkConfig for the activity's PdfSignTask. Each failed check ends in a short
 * toast.
 */
package app.listeners;

import android.view.View;
import android.widget.Toast;

import com.example.magictools.PdfAddSignActivity;
import com.example.magictools.WatermarkHelper;

import app.stat.SpinnerOptions;
import state.AppState;

/**
 * Shared click listener; type 0 builds a watermark config from the form and starts PDF processing.
 */
public final class ProcessPdfClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                {
                    PdfAddSignActivity activity = (PdfAddSignActivity) target;
                    String message;
                    if (!AppState.permissionHelper.hasStoragePermission()) {
                        AppState.permissionHelper.requestStoragePermission();
                        // The permission request is asynchronous, so the toast explains the need
                        // while the system dialog appears, and the click has to be repeated after
                        // granting.
                        message = "需要存储权限来保存处理后的PDF文件";
                    } else {
                        if (activity.pdfUri != null) {
                            WatermarkHelper.WatermarkConfig config = new WatermarkHelper.WatermarkConfig();
                            // Trimmed text may be empty; this handler does not reject it.
                            config.text = activity.textInput.getText().toString().trim();
                            config.textSize = activity.textSizeSeekBar.getProgress();
                            // Progress is read as a percentage, so 45 becomes 0.45F.
                            config.textOpacity = activity.opacitySeekBar.getProgress() / 100.0F;
                            config.rotationDegrees = activity.rotationSeekBar.getProgress();
                            config.showTimestamp = activity.timestampCheckBox.isChecked();
                            int positionIndex = activity.positionSpinner.getSelectedItemPosition();
                            int fontIndex = activity.fontSpinner.getSelectedItemPosition();
                            // A spinner with no selection returns -1, and an index past the option
                            // list is also skipped; in both cases the field stays as the new
                            // config set it.
                            if (positionIndex >= 0 && positionIndex < SpinnerOptions.values(SpinnerOptions.WATERMARK_POSITION).length) {
                                config.position = SpinnerOptions.values(SpinnerOptions.WATERMARK_POSITION)[positionIndex];
                            }
                            if (fontIndex >= 0 && fontIndex < SpinnerOptions.values(SpinnerOptions.WATERMARK_FONT).length) {
                                config.fontStyle = SpinnerOptions.values(SpinnerOptions.WATERMARK_FONT)[fontIndex];
                            }
                            config.imageUri = activity.imageUri;
                            // Image watermark scale and opacity are fixed here and not taken from
                            // the form.
                            config.scale = 0.15F;
                            config.imageOpacity = 0.3F;
                            // Processing runs in the activity's PdfSignTask; this path returns
                            // without a toast.
                            activity.new PdfSignTask().execute(config);
                            return;
                        }
                        // Reached only when permission is granted but no PDF has been chosen yet.
                        message = "请先选择PDF文件";
                    }
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }

    public ProcessPdfClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
