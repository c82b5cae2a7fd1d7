/*
 * Turns a dialog click into a camera launch on the ID card activity for the side fixed at
 * construction; the clicked index is ignored.
 */
package app.listeners;

import android.content.DialogInterface;

import com.example.magictools.IdCardActivity;

public final class CardOptionClickListener implements DialogInterface.OnClickListener {
    public final IdCardActivity cardActivity;
    public final int side;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        cardActivity.launchCamera(side);
    }

    public CardOptionClickListener(IdCardActivity cardActivity, int side) {
        this.cardActivity = cardActivity;
        this.side = side;
    }
}
