/*
 * Closes the dialog, then asks for storage permission through the shared helper held in AppState.
 */
package app.listeners;

import android.content.DialogInterface;

import state.AppState;

public final class DismissAndPermissionListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        AppState.permissionHelper.requestStoragePermission();
    }
}
