package app.listeners;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.example.magictools.PdfAddSignActivity;
import com.google.android.material.chip.Chip;

/**
 * Checked-change listener; type 0 refreshes the PDF sign preview, any other type forwards to Chip
 * with the button and the new state.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final KeyEvent.Callback target;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        int type = this.type;
        KeyEvent.Callback target = this.target;
        switch (type) {
            case 0:
                {
                    PdfAddSignActivity activity = (PdfAddSignActivity) target;
                    int zeroValue = PdfAddSignActivity.ZERO_VALUE;
                    activity.updatePreview();
                    return;
                }
            default:
                Chip.a((Chip) target, button, checked);
                return;
        }
    }

    /**
     * Argument order is target then type, unlike the click listeners.
     */
    public CheckedChangeDispatcher(KeyEvent.Callback target, int type) {
        this.type = type;
        this.target = target;
    }
}
