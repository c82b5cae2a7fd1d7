/*
 * Receives the permission helper's results for the ID card screen and only logs them, either the
 * list of denied permissions or a grant.
 */
package com.example.magictools;

import android.util.Log;

import java.util.ArrayList;

import permission.PermissionHelper;

public final class PermissionCallback implements PermissionHelper.PermissionCallback {
    @Override
    public final void onPermissionsDenied(ArrayList<String> deniedPermissions) {
        Log.d("IdCardActivity", "权限被拒绝: " + deniedPermissions.toString());
    }

    @Override
    public final void onPermissionsGranted() {
        Log.d("IdCardActivity", "权限已授予");
    }
}
