/*
 * Loads an identifier provider class by name once, at class load, keeping an instance and its
 * getOAID(Context) method; any failure leaves both fields null.
 */
package app.stat;

import android.content.Context;

import java.lang.reflect.Method;

public final class OaidHelper {
    public static Method getOaidMethod;
    public static Object oaidProvider;

    static {
        try {
            Class providerClass = Class.forName("com.android.id.impl.IdProviderImpl");
            OaidHelper.oaidProvider = providerClass.newInstance();
            OaidHelper.getOaidMethod = providerClass.getMethod("getOAID", Context.class);
        }
        catch(Exception ignored) {
        }
    }
}
