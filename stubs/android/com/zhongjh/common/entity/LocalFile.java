// Stand-in for the com.zhongjh media picker (no registry serves it): one picked file, its Uri and
// the path of its copy in app storage.
package com.zhongjh.common.entity;

import android.net.Uri;

public final class LocalFile {
    private final Uri uri;
    private final String path;

    public LocalFile(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }
}
