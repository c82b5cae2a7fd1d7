/*
 * Wraps an activity for permission checks and requests. Checks ask the system and answer at once,
 * while requests only start the system dialog, whose answer arrives later in the activity's
 * onRequestPermissionsResult. The denial record read by isPermissionDeniedByUser and
 * getDenialCount lives in the private prefs file the constructor opens, and this class never
 * writes to it.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Checks and asks for the storage (media) and camera permissions with request code 2001. The
 * activity's onRequestPermissionsResult keeps the denials in prefs: the set "denied_permissions"
 * and a count "denial_count_" + permission.
 */
public class PermissionHelper {
    /**
     * Storage and camera requests share this code, so the result handler tells them apart by the
     * permissions it gets back.
     */
    public static final int REQUEST_CODE = 2001;

    /** Told the outcome of a request. */
    public interface PermissionCallback {
        void onPermissionsGranted();

        void onPermissionsDenied(ArrayList<String> deniedPermissions);
    }

    public final Activity activity;
    public final PermissionCallback callback;
    public final SharedPreferences prefs;

    public PermissionHelper(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
        this.prefs = activity.getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
    }

    /** The permission that reads the user's pictures on this Android version. */
    public static String storagePermission() {
        // From API 33 on, reading pictures needs READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(activity, storagePermission()) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        ActivityCompat.requestPermissions(activity, new String[] {storagePermission()}, REQUEST_CODE);
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, REQUEST_CODE);
    }

    public boolean isPermissionDeniedByUser(String permission) {
        // A missing set reads as empty, so a permission that was never recorded counts as not
        // denied.
        return prefs.getStringSet("denied_permissions", new HashSet<>()).contains(permission);
    }

    public int getDenialCount(String permission) {
        // Answers 0 when nothing has been recorded for that permission.
        return prefs.getInt("denial_count_" + permission, 0);
    }
}
