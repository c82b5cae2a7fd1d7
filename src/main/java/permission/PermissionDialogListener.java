/*
 * Dialog button handler: the type given at creation picks the action and the pressed button is not
 * consulted; types other than 0 do nothing.
 */
package permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Dialog buttons of the permission prompts. Type 0 ("去设置") opens the app's settings page.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int type;
    public final PermissionHelper helper;

    public PermissionDialogListener(int type, PermissionHelper helper) {
        this.type = type;
        this.helper = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (type == 0) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" Uri holding the activity's package name points the settings screen at
            // this app, where the user can grant a denied permission.
            intent.setData(Uri.fromParts("package", helper.activity.getPackageName(), null));
            helper.activity.startActivity(intent);
        }
    }
}
