package com.nokia.mid.sound;

/**
 * Stand-in for the phone's tone player (a device), which no registry serves. It takes the tone
 * data and the calls the game makes, and makes no sound.
 */
public class Sound {

    /** data is the tone sequence and type its format. */
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
