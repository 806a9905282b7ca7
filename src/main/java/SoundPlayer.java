/*
 * Wraps a tone sound built from the bytes of the current resource and loops it by replaying each
 * time the sound reports it stopped while repeat is set. The resource has to be positioned by
 * ResourceLoader.loadResource beforehand, because the loader reads from its shared static state.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public class SoundPlayer implements SoundListener {
    /**
     * The Sound object being wrapped.
     */
    public Sound sound;

    /**
     * If true, the sound will loop infinitely.
     */
    public boolean repeat;

    /**
     * Creates a SoundPlayer loaded with the selected sound resource.
     */
    public SoundPlayer(int index) {
        ResourceLoader resourceLoader = new ResourceLoader(index, 2);
        // The whole resource is copied out before clear drops the loader's buffer and resets the
        // shared size to 0.
        sound = new Sound(resourceLoader.readBytes(resourceLoader.getSize()), Sound.FORMAT_TONE);
        resourceLoader.clear();
        sound.setSoundListener(this);
        repeat = false;
    }

    /**
     * Releases the wrapped Sound's resources.
     */
    public final void release() {
        if (sound != null) {
            sound.stop();
            sound.release();
        }
        sound = null;
    }

    /**
     * Plays the resource from the beginning.
     */
    public final void play() {
        if (sound != null) {
            sound.play(1);
        }
    }

    /**
     * Stops the resource's playback, and its looping with it.
     */
    public final void stop() {
        // repeat is cleared before stopping, so a stopped event that follows does not restart
        // playback.
        repeat = false;
        if (sound != null) {
            sound.stop();
        }
    }

    /**
     * Sets whether the resource will loop continuously.
     */
    public final void setLooping(boolean repeat) {
        this.repeat = repeat;
    }


    ///////////////////////////////
    // public SoundListener implementation
    public final void soundStateChanged(Sound sound, int event) {

        if (event == Sound.SOUND_STOPPED) {

            // Each play call asks for a single pass, so looping comes only from replaying here on
            // every stop event.
            if (repeat) {

                play();
            }
        }

    }

}
