package com.cyvevia.gpstoolkit.utilities;

import android.media.ToneGenerator;

/**
 * Speed-limit alert: a repeating alarm tone that plays until stopAlert.
 */
public class AudioManager {
    private static AudioManager instance;
    private ToneGenerator toneGenerator;
    private boolean isPlaying;

    public static AudioManager getInstance() {
        if (instance == null)
            instance = new AudioManager();
        return instance;
    }

    /**
     * Does nothing while the tone is already sounding, or when the device has no audio.
     */
    public void playAlert() {
        if (isPlaying)
            return;
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_ALARM, 100);
            } catch (RuntimeException e) {
                return;
            }
        }
        isPlaying = toneGenerator.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK);
    }

    public void stopAlert() {
        if (!isPlaying)
            return;
        toneGenerator.stopTone();
        isPlaying = false;
    }
}
