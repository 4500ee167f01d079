// Stand-in for the phone maker's device control (com.nokia.mid.ui.DeviceControl), which no
// registry serves: the vibrator is a plain flag that keeps whether it is on.
package com.nokia.mid.ui;

public class DeviceControl {
    static boolean vibrating;

    public static void startVibra(int frequency, long duration) {
        vibrating = true;
    }

    public static void stopVibra() {
        vibrating = false;
    }
}
