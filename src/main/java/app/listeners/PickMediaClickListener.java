/*
 * Type 0 checks storage permission and then camera permission before opening an album and camera
 * chooser for the sign activity, whose result returns to it under request code 2. Other types do
 * nothing.
 */
package app.listeners;

import android.view.View;

import com.example.magictools.PdfAddSignActivity;
import com.zhongjh.albumcamerarecorder.settings.AlbumSetting;
import com.zhongjh.albumcamerarecorder.settings.CameraSetting;
import com.zhongjh.albumcamerarecorder.settings.GlobalSetting;
import com.zhongjh.albumcamerarecorder.settings.MultiMediaSetting;
import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.lang.reflect.Method;

import state.AppState;

public final class PickMediaClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                {
                    PdfAddSignActivity activity = (PdfAddSignActivity) target;
                    if (!AppState.permissionHelper.hasStoragePermission()) {
                        AppState.permissionHelper.requestStoragePermission();
                    } else {
                        try {
                            // The camera checks are reached by reflection. getDeclaredMethod finds
                            // only methods declared on the helper's own class, not inherited ones,
                            // and setAccessible lets non-public ones be called.
                            Class cls = AppState.permissionHelper.getClass();
                            Method hasPermissionMethod = cls.getDeclaredMethod("hasCameraPermission");
                            Method requestPermissionMethod = cls.getDeclaredMethod("requestCameraPermission");
                            hasPermissionMethod.setAccessible(true);
                            requestPermissionMethod.setAccessible(true);
                            // If permission is missing, the request is made and the picker is not
                            // opened, so the user must click again.
                            if (!(Boolean) hasPermissionMethod.invoke(AppState.permissionHelper)) {
                                requestPermissionMethod.invoke(AppState.permissionHelper);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Both the camera and the album are set to accept every MIME type the
                        // library offers.
                        CameraSetting cameraSetting = new CameraSetting();
                        cameraSetting.mimeTypeSet(MimeType.ofAll());
                        AlbumSetting albumSetting = new AlbumSetting(false).mimeTypeSet(MimeType.ofAll()).countable(true)
                                .originalEnable(true).maxOriginalSize(10);
                        GlobalSetting globalSetting = MultiMediaSetting.from(activity).choose(MimeType.ofAll());
                        globalSetting.cameraSetting(cameraSetting);
                        globalSetting.albumSetting(albumSetting);
                        globalSetting.allStrategy(new SaveStrategy(true, "com.mydomain.provider", "com.example.magictools"))
                                .maxSelectablePerMediaType(null, 1, 0, 0, 0, 0, 0).forResult(2);
                    }
                    return;
                }
        }
    }

    public PickMediaClickListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
