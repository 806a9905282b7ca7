// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// There is no audio device here: the tone player only keeps its state and tells its listener
// SOUND_STOPPED when playback is stopped.
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private int state;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /**
     * The loop count is ignored, and the state stays SOUND_PLAYING until stop, unlike Nokia's
     * Sound, which returns to SOUND_STOPPED when playback ends.
     */
    public void play(int loop) {
        if (data != null) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
            if (listener != null) {
                listener.soundStateChanged(this, SOUND_STOPPED);
            }
        }
    }

    public void release() {
        stop();
        data = null;
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        return state;
    }
}
