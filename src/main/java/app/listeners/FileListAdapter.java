/*
 * Binds a list of file records to checkbox rows and tracks which rows the user ticked; each record
 * is a map holding file_name, file_time and file_size strings. Selections are kept twice: a map of
 * position to true restores each recycled row's checkbox, and a list keeps positions in the order
 * they were ticked. Both are keyed by list position, not by file, so a mark stays with the
 * position if items change.
 */
package app.listeners;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.magictools.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Simple adapter for displaying file items with checkbox support
public final class FileListAdapter extends BaseAdapter {
    public final HashMap checkedPositions = new HashMap();
    public final ArrayList checkedPositionList = new ArrayList();
    public final Context context;
    public final List<Map<String, Object>> items;

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0L;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every value and the click listener below are set again on each
        // call.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.file_item, null);
        }
        TextView nameView = convertView.findViewById(R.id.file_name);
        nameView.setText((String) items.get(position).get("file_name"));
        ((ImageView) convertView.findViewById(R.id.file_image)).setImageResource(R.drawable.ic_file);
        ((TextView) convertView.findViewById(R.id.file_date)).setText((String) items.get(position).get("file_time"));
        ((TextView) convertView.findViewById(R.id.file_size)).setText((String) items.get(position).get("file_size"));
        CheckBox checkBox = convertView.findViewById(R.id.file_check);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                boolean checked = checkBox.isChecked();
                String logMessage;
                if (!checked) {
                    checkedPositions.remove(position);
                    // The list is searched with an iterator because remove(int) would drop by
                    // index rather than the Integer value; if the position is not found, the
                    // method returns before logging.
                    Iterator iterator = checkedPositionList.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                    } while (!((Integer) iterator.next()).equals(position));
                    iterator.remove();
                    logMessage = "取消位置";
                } else {
                    checkedPositions.put(position, Boolean.TRUE);
                    checkedPositionList.add(position);
                    logMessage = "选择位置";
                }
                Log.d(logMessage, Integer.toString(position));
            }
        });
        // This runs after the listener is attached, and setChecked does not fire an
        // OnClickListener, so restoring the state here never alters the selection sets.
        checkBox.setChecked(checkedPositions != null && checkedPositions.containsKey(position));
        return convertView;
    }

    public FileListAdapter(Context context, ArrayList list) {
        items = list;
        this.context = context;
    }
}
