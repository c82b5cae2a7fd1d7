/*
 * Glide target for one collage cell: when the bitmap arrives, the cell is found by its child
 * position in the fragment's collageLayout.
 */
package listeners;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.magictools.ui.notifications.NotificationsFragment;

/**
 * Puts a loaded picture into one cell of the fragment's current collage.
 */
public final class CollageImageTarget extends SimpleTarget<Bitmap> {
    public final NotificationsFragment fragment;
    public final int cellIndex;

    public CollageImageTarget(NotificationsFragment fragment, int cellIndex) {
        this.fragment = fragment;
        this.cellIndex = cellIndex;
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
        ((ImageView) fragment.collageLayout.getChildAt(cellIndex)).setImageBitmap(resource);
    }
}
