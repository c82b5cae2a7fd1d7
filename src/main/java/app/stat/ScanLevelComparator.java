/*
 * Sorts Wi-Fi scan results by signal level, strongest first, because B's level is subtracted from
 * A's.
 */
package app.stat;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public final class ScanLevelComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        ScanResult resultA = (ScanResult) first;
        ScanResult resultB = (ScanResult) second;
        return resultB.level - resultA.level;
    }
}
