/*
 * Finds a marker-tagged view among the direct children of an activity's content frame, then shows
 * or hides it.
 */
package app.stat;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class EditTextHelper {
    public static View findEditTextView(ViewGroup contentView) {
        // Looks only at direct children, not deeper descendants. Returns the first child whose tag
        // under key -5000 is a String equal to the fixed marker, or null when none is.
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View curView = contentView.getChildAt(i);
            if (curView != null) {
                Object tag = curView.getTag(-5000);
                if ((tag != null) && ((tag instanceof String))) {
                    if (((String) tag).equals("baidu_mtj_edit_txtview")) {
                        return curView;
                    }
                }
            }
        }
        return null;
    }
    public static void setEditTextVisible(Activity activity, boolean visible) {
        View decorView = ViewUtils.getRootView(activity);
        ViewGroup content;
        try {
            content = decorView.findViewById(android.R.id.content);
        } catch (Exception ignored) {
            content = null;
        }
        if (content == null) {
            return;
        }
        View editText = EditTextHelper.findEditTextView(content);
        if (editText != null) {
            // Hiding uses INVISIBLE rather than GONE, so the view keeps its place in the layout.
            editText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


}
