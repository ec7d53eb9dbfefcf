package com.samsung.util;

/**
 * Stand-in for the Samsung handset's sound API (a device, not rebuilt here): it keeps the clip
 * and whether it plays, so the game's sound code runs; no sound is heard.
 */
public class AudioClip {

    private final byte[] data;
    private boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = new byte[length];
        System.arraycopy(data, offset, this.data, 0, length);
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
