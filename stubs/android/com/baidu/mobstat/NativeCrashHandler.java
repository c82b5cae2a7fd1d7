// Stand-in for the statistics SDK's native crash capture, which needs a native library that is not
// to be had here: a plain no-op.
package com.baidu.mobstat;

import android.content.Context;

public final class NativeCrashHandler {

    public static void a(Context context) {
    }

    private NativeCrashHandler() {
    }
}
