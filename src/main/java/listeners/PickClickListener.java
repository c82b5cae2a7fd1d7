/*
 * Click handler whose action depends on type; only type 0 does anything, and then target must be a
 * NotificationsFragment.
 */
package listeners;

import android.content.Intent;
import android.view.View;

import com.example.magictools.ui.notifications.NotificationsFragment;

/**
 * Type 0: the collage's pick button opens the system picker for several pictures (request 101).
 */
public final class PickClickListener implements View.OnClickListener {
    public final Object target;
    public final int type;

    public PickClickListener(Object target, int type) {
        this.target = target;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The choice reaches the fragment's onActivityResult under code 101, with several
            // pictures coming back as clip data.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            ((NotificationsFragment) target).startActivityForResult(intent, 101);
        }
    }
}
