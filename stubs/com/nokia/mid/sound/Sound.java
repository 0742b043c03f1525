// Stand-in for the Nokia UI API's Sound, which no registry serves.
// The phone's tone player is a device and is not rebuilt: this sounds nothing
// and only keeps whether it is playing (play sets it, stop clears it).
package com.nokia.mid.sound;

public class Sound {

    public boolean playing;

    public Sound(byte[] data, int type) {
    }

    // a tune that is never sounded needs nothing kept
    public void init(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
