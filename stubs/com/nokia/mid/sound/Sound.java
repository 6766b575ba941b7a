package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player (a device), which no registry serves. It keeps the tone
 * data, gain and playing state that the game sets, and makes no sound.
 */
public class Sound {

    private final byte[] data;
    private final int type;
    private int gain = 255;
    private boolean playing;

    /** data is the tone sequence and type its format. */
    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** loops 0 repeats until stop; any other count plays that many times. */
    public void play(int loops) {
        playing = data != null && data.length > 0 && type >= 0;
    }

    public void stop() {
        playing = false;
    }

    /** The gain is kept within 0-255. */
    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
    }
}
