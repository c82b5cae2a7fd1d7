/*
 * Static helpers over Android views. They build slash paths of ClassName[index] segments by
 * walking parents up to the window root, and read the first texts under a view as title and
 * content. They also derive ids, types, values and screen rects for tracked views. getViewPath,
 * getElementPath and getEventPath share one segment format, and normalizePath strips its indexes
 * for matching.
 */
package app.stat;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * How the SDK names, finds and describes views.
 */
public final class ViewUtils {

    /** A view path without its child indexes, e.g. /LinearLayout/ListView. */
    public static String normalizePath(String path) {
        // Removes every [digits] group; null gives an empty string.
        return path == null ? "" : path.replaceAll("\\[\\d+\\]", "");
    }

    public static String encodeArray(JSONArray array) {
        return array == null || array.length() == 0 ? "" : array.toString();
    }

    /** The first text under the view is its title, the second its content. */
    public static HashMap<String, String> getTitleAndContent(View view, boolean deep) {
        HashMap<String, String> texts = new HashMap<>();
        collectTexts(view, texts, deep);
        return texts;
    }

    private static void collectTexts(View view, HashMap<String, String> texts, boolean deep) {
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString();
            if (!text.isEmpty()) {
                // The first non-empty text fills title and the second fills content; buttons and
                // edit fields count, being TextViews.
                texts.put(texts.containsKey("title") ? "content" : "title", text);
            }
        } else if (view instanceof ViewGroup && deep) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first in child order, stopping once content is set; with deep false, only a
            // TextView passed in directly yields text.
            for (int i = 0; i < group.getChildCount() && !texts.containsKey("content"); i++) {
                collectTexts(group.getChildAt(i), texts, true);
            }
        }
    }

    public static String getPageName(Activity activity) {
        return activity.getClass().getName();
    }

    /** Whether the view is one of the app's own classes rather than a library's. */
    public static boolean isEventLocal(View view) {
        // A plain prefix match of the class name against the app's package name.
        return view != null && view.getClass().getName().startsWith(view.getContext().getPackageName());
    }

    public static String getEventPath(View container, String pageName) {
        String path = getViewPath(container);
        return path.isEmpty() ? "" : pageName + path;
    }

    /** The item's position in its list. */
    public static JSONArray getSlots(Activity activity, View view) {
        JSONArray slots = new JSONArray();
        slots.put(indexInParent(view));
        return slots;
    }

    public static String getElementPath(View view, String containerPath) {
        // Appends the view's own segment: containerPath /A[0] and a TextView at index 2 give
        // /A[0]/TextView[2].
        return containerPath + segment(view);
    }

    /** The path from the window's root, e.g. /DecorView[0]/LinearLayout[0]/ListView[1]. */
    public static String getViewPath(View view) {
        if (view == null) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        // Walks up while the parent is a View, and the first non-View parent ends the path. Each
        // segment is inserted at the front, so the root comes first.
        for (View v = view; v != null; ) {
            path.insert(0, segment(v));
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return path.toString();
    }

    private static String segment(View view) {
        // Uses the simple class name, so same-named classes in different packages give equal
        // segments.
        return "/" + view.getClass().getSimpleName() + "[" + indexInParent(view) + "]";
    }

    private static int indexInParent(View view) {
        // A view whose parent is not a ViewGroup, such as the window root, gets index 0.
        return view.getParent() instanceof ViewGroup ? ((ViewGroup) view.getParent()).indexOfChild(view) : 0;
    }

    public static boolean isVisible(View view) {
        // isShown is false when the view or any ancestor is not visible.
        return view != null && view.isShown();
    }

    /** Gone views are neither shown nor recorded. */
    public static boolean isIgnored(Activity activity, View view) {
        // Only GONE views are ignored here; INVISIBLE ones are not.
        return view.getVisibility() == View.GONE;
    }

    public static boolean isClickableView(View view) {
        return view.isClickable();
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static View getRootView(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Where the view is on screen, or null before it is laid out. */
    public static Rect getViewRect(View view) {
        // Only a view with both sides 0 gives null; one 0 wide and 40 high still gets a rect.
        if (view.getWidth() == 0 && view.getHeight() == 0) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static String getTagId(View view) {
        return view.getId() == View.NO_ID ? "" : String.valueOf(view.getId());
    }

    /** A list item is known by its position. */
    public static String getCustomId(View view, String parentType) {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
        // Only children of an AdapterView or RecyclerView get their child index as id; all others
        // get "".
        return parent instanceof AdapterView || parent instanceof RecyclerView ? String.valueOf(indexInParent(view)) : "";
    }

    /** A view without an id is known by its position under its parent. */
    public static String getIdFromContent(View view, View referenceView) {
        return String.valueOf(indexInParent(view));
    }

    public static String getViewType(View view) {
        return view.getClass().getSimpleName();
    }

    public static Object getViewValue(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    public static boolean isEditable(View view, String parentType) {
        return view instanceof EditText;
    }

    private ViewUtils() {
    }
}
