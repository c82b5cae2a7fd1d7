// Stand-in for the device's OAID provider, a class of the phone's system image that the statistics
// SDK reads through reflection (OaidHelper). It has only the member the SDK calls: the id it answers
// is made from this device's Android ID and build, so it stays the same on one device and differs
// between devices.
package com.android.id.impl;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdProviderImpl {
    public String getOAID(Context context) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(device.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
