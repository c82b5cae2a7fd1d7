package app.listeners;

import android.content.DialogInterface;

/**
 * Closes the dialog on any button; which is ignored.
 */
public final class DismissClickListener3 implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
