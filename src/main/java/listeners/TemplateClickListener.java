/*
 * Click handler bound to one template position at creation; every click passes that same index to
 * the fragment's selectTemplate.
 */
package listeners;

import android.view.View;

import com.example.magictools.ui.notifications.NotificationsFragment;

/**
 * A template thumbnail: selects its template.
 */
public final class TemplateClickListener implements View.OnClickListener {
    public final NotificationsFragment fragment;
    public final int templateIndex;

    public TemplateClickListener(NotificationsFragment fragment, int templateIndex) {
        this.fragment = fragment;
        this.templateIndex = templateIndex;
    }

    @Override
    public void onClick(View view) {
        fragment.selectTemplate(templateIndex);
    }
}
