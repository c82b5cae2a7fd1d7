// Stand-in for the com.zhongjh media picker (no registry serves it): one pick request. forResult
// starts the system picker for the chosen media types from the Activity or Fragment given to
// MultiMediaSetting.from.
package com.zhongjh.albumcamerarecorder.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.zhongjh.common.entity.SaveStrategy;
import com.zhongjh.common.enums.MimeType;

import java.util.Set;

public final class GlobalSetting {
    private final Activity activity;
    private final Fragment fragment;
    private final Set<MimeType> mimeTypes;
    CameraSetting cameraSetting;
    AlbumSetting albumSetting;
    SaveStrategy saveStrategy;
    private int maxCount = 1;

    GlobalSetting(Activity activity, Fragment fragment, Set<MimeType> mimeTypes) {
        this.activity = activity;
        this.fragment = fragment;
        this.mimeTypes = mimeTypes;
    }

    public GlobalSetting cameraSetting(CameraSetting cameraSetting) {
        this.cameraSetting = cameraSetting;
        return this;
    }

    public GlobalSetting albumSetting(AlbumSetting albumSetting) {
        this.albumSetting = albumSetting;
        return this;
    }

    public GlobalSetting allStrategy(SaveStrategy saveStrategy) {
        this.saveStrategy = saveStrategy;
        return this;
    }

    /**
     * Null counts give no limit of that kind; the picker allows several files when any limit is
     * above one.
     */
    public GlobalSetting maxSelectablePerMediaType(Integer maxSelectable, Integer maxImageSelectable,
            Integer maxVideoSelectable, Integer maxAudioSelectable, int alreadyImageCount, int alreadyVideoCount,
            int alreadyAudioCount) {
        maxCount = 0;
        for (Integer max : new Integer[] {maxSelectable, maxImageSelectable, maxVideoSelectable, maxAudioSelectable}) {
            if (max != null) {
                maxCount = Math.max(maxCount, max);
            }
        }
        return this;
    }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] types = new String[mimeTypes.size()];
        int i = 0;
        for (MimeType type : mimeTypes) {
            types[i++] = type.mimeTypeName;
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
        if (maxCount > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
