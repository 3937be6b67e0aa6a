/*
 * Static device probes that keep no state. Root is guessed from an su file in fixed system
 * directories, and emulator use from markers in Build fields.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoUtil {

    private static final String[] suSearchPaths;
    static {
        suSearchPaths = new String[] { "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/" };
    }

    @SuppressWarnings({ "RedundantIfStatement" })
    public static boolean isRooted() {
        // Stops at the first directory that holds a regular file named su. A directory named su
        // does not count.
        for (String suSearchPath : suSearchPaths) {
            File su = new File(suSearchPath+"su");
            if (su.isFile() && su.exists()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRunningOnEmulator() {
        // Any single match makes this true. All of these substring tests are case sensitive.
        return Build.BRAND.contains("generic") || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish")
                || Build.MANUFACTURER.contains("Genymotion") || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p") || Build.HARDWARE.contains("vbox86")
                || contains(Build.HARDWARE, Build.MODEL, Build.MANUFACTURER, Build.BOARD);
    }

    /**
     * Arguments are positional: hardware, model, manufacturer, board. Fewer than four arguments
     * throws an index exception.
     */
    private static boolean contains(String... matchers) {
        List<String> emulatorMatchers = new ArrayList<>(20);
        emulatorMatchers.add("ttvm");
        emulatorMatchers.add("nox");
        emulatorMatchers.add("cancro");
        emulatorMatchers.add("intel");
        emulatorMatchers.add("vbox");
        emulatorMatchers.add("vbox86");
        emulatorMatchers.add("vbox86p");
        emulatorMatchers.add("android_x86");
        emulatorMatchers.add("sdk");
        emulatorMatchers.add("emulator");
        emulatorMatchers.add("netease");
        emulatorMatchers.add("android");
        emulatorMatchers.add("goldfish");
        emulatorMatchers.add("generic");
        emulatorMatchers.add("genymotion");
        // Hardware must equal one whole entry after lowercasing. For example, "Goldfish" matches
        // but "goldfish_arm" does not. The other three fields use case-sensitive substring tests.
        if (matchers[0] != null && emulatorMatchers.contains(matchers[0].toLowerCase())) {
            return true;
        }
        if (matchers[1] != null && (matchers[1].contains("sdk") || matchers[1].contains("emulator"))) {
            return true;
        }
        if (matchers[2] != null && (matchers[2].contains("emulator") || matchers[2].contains("netease"))) {
            return true;
        }
        if (matchers[3] != null && (matchers[3].contains("android") || matchers[3].contains("goldfish"))) {
            return true;
        }
        return false;
    }
}
