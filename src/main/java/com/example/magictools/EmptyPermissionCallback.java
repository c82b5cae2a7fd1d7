/*
 * Permission callback whose grant and denial methods do nothing; MainActivity hands it to
 * PermissionHelper.
 */
package com.example.magictools;

import java.util.ArrayList;

import permission.PermissionHelper;

public final class EmptyPermissionCallback implements PermissionHelper.PermissionCallback {
    @Override
    public final void onPermissionsGranted() {

    }

    @Override
    public final void onPermissionsDenied(ArrayList<String> denied) {

    }
}
