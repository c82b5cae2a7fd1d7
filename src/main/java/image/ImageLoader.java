/*
 * One shared instance whose requests, through Glide.with, follow the lifecycle of the given
 * activity.
 */
package image;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Loads pictures for a screen (Glide).
 */
public final class ImageLoader {
    public static final ImageLoader INSTANCE = new ImageLoader();

    public RequestManager with(FragmentActivity activity) {
        return Glide.with(activity);
    }
}
