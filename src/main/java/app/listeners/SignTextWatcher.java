/*
 * Keeps the PDF sign screen in step with the text field: after each edit it refreshes the preview
 * and then the sign button's state. The other two TextWatcher callbacks are empty.
 */
package app.listeners;

import android.text.Editable;
import android.text.TextWatcher;

import com.example.magictools.PdfAddSignActivity;

public final class SignTextWatcher implements TextWatcher {
    public final PdfAddSignActivity activity;

    public SignTextWatcher(PdfAddSignActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        activity.updatePreview();
        activity.updateSignButtonState();
    }

    @Override
    public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence sequence, int start, int before, int count) {}
}
