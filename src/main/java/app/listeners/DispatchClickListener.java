/*
 * Shared view click handler whose type code picks the action. Type 0 opens the system document
 * picker for PDFs from the sign activity. Type 1 snapshots the notifications fragment's collage
 * layout into a PNG file. Both read shared state from AppState; type 0 needs storage permission
 * first, and other type codes do nothing.
 */
package app.listeners;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.example.magictools.PdfAddSignActivity;
import com.example.magictools.ui.notifications.NotificationsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import state.AppState;

public final class DispatchClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                {
                    PdfAddSignActivity activity = (PdfAddSignActivity) target;
                    // Without storage permission the click only triggers the request, so the user
                    // must click again after granting it.
                    if (!AppState.permissionHelper.hasStoragePermission()) {
                        AppState.permissionHelper.requestStoragePermission();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/pdf");
                        // The picked PDF comes back to the activity's onActivityResult under
                        // request code 1.
                        activity.startActivityForResult(intent, 1);
                    }
                    return;
                }
            case 1:
                {
                    NotificationsFragment fragment = (NotificationsFragment) target;
                    if (fragment.selectedImages.isEmpty()) {
                        Toast.makeText(fragment.getContext(), "请先添加照片", Toast.LENGTH_SHORT).show();
                    } else {
                        fragment.collageLayout.setDrawingCacheEnabled(true);
                        Bitmap bitmap = Bitmap.createBitmap(fragment.collageLayout.getDrawingCache());
                        fragment.collageLayout.setDrawingCacheEnabled(false);
                        try {
                            String dirPath = AppState.imageSaveDir;
                            File dir = new File(dirPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                                Log.d("create dir", dirPath);
                            }
                            // The path is built by plain concatenation, so AppState.imageSaveDir
                            // must end with a separator; with a timestamp of 1234567890123 the
                            // file is 组图_1234567890123.png inside that directory.
                            String filePath = dirPath + "组图_" + System.currentTimeMillis() + ".png";
                            FileOutputStream stream = new FileOutputStream(filePath);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            stream.close();
                            // Only a written file counts as saved.
                            AppState.setStatus(1);
                        } catch (IOException e) {
                            // On a write failure the error is only printed and the status is left
                            // unchanged.
                            e.printStackTrace();
                        }
                    }
                    return;
                }
        }
    }

    public DispatchClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
