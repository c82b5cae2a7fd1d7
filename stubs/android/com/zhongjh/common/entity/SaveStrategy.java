// Stand-in for the com.zhongjh media picker (no registry serves it): where picked files are kept.
package com.zhongjh.common.entity;

public final class SaveStrategy {
    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public SaveStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
