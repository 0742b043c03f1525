// Stand-in for the Nokia UI API's DeviceControl, which no registry serves.
// The vibra motor is a device and is not rebuilt: this only keeps the last request.
package com.nokia.mid.ui;

public class DeviceControl {

    public static int vibraFreq;
    public static long vibraDuration;

    public static void startVibra(int freq, long duration) {
        vibraFreq = freq;
        vibraDuration = duration;
    }
}
