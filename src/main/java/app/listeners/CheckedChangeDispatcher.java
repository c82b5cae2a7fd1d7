/*
 * Reacts to a compound button's checked change by dispatching on the type code. Only type 0 does
 * anything, refreshing the PDF sign preview; any other code returns silently.
 */
package app.listeners;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.example.magictools.PdfAddSignActivity;

/**
 * Checked-change listener; type 0 refreshes the PDF sign preview.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    /**
     * Typed as KeyEvent.Callback so any activity fits, but type 0 requires a PdfAddSignActivity or
     * the cast throws.
     */
    public final KeyEvent.Callback target;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (type) {
            case 0:
                {
                    PdfAddSignActivity activity = (PdfAddSignActivity) target;
                    activity.updatePreview();
                    return;
                }
        }
    }

    public CheckedChangeDispatcher(KeyEvent.Callback target, int type) {
        this.type = type;
        this.target = target;
    }
}
