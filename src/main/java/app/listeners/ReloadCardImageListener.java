/*
 * Retries loading the front (side 1) or back (side 2) ID card photo from the path the activity
 * stored. It decodes the photo with decodeBitmapFallback and rotates it before showing it. Any
 * other side, or an empty path, does nothing.
 */
package app.listeners;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.example.magictools.IdCardActivity;

public final class ReloadCardImageListener implements DialogInterface.OnClickListener {
    public final IdCardActivity cardActivity;
    public final int side;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        IdCardActivity activity = cardActivity;
        Exception e;
        String errorMessage;
        if (side == 1 && !TextUtils.isEmpty(activity.frontPath)) {
            errorMessage = "重试加载正面照片失败";
            try {
                Uri uri = Uri.parse(activity.frontPath);
                Bitmap bitmap = activity.decodeBitmapFallback(uri);
                // A null decode leaves the current image in place and logs nothing.
                if (bitmap != null) {
                    Bitmap rotated = activity.rotateBitmap(bitmap, uri);
                    activity.frontImageView.setImageBitmap(rotated);
                }
                return;
            } catch (Exception ex) {
                e = ex;
            }
        } else {
            // This is checked after the front branch, so side 1 with an empty front path also
            // lands here and returns.
            if (side != 2) {
                return;
            }
            if (TextUtils.isEmpty(activity.endPath)) {
                return;
            }
            errorMessage = "重试加载反面照片失败";
            try {
                Uri uri = Uri.parse(activity.endPath);
                Bitmap bitmap = activity.decodeBitmapFallback(uri);
                if (bitmap != null) {
                    Bitmap rotated = activity.rotateBitmap(bitmap, uri);
                    activity.endImageView.setImageBitmap(rotated);
                }
                return;
            } catch (Exception ex) {
                e = ex;
            }
        }
        // Only exceptions reach this point; the message names which side failed, and the exception
        // is attached.
        Log.e("IdCardActivity", errorMessage, e);
    }

    public ReloadCardImageListener(IdCardActivity cardActivity, int side) {
        this.cardActivity = cardActivity;
        this.side = side;
    }
}
