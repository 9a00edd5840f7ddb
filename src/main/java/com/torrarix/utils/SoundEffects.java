/*
 * Wraps a SoundPool of up to three streams that is keyed by raw resource id. addSound loads a
 * resource and records its volume; play looks both up and starts the sound once at normal rate;
 * stop and release act on the pool. The soundOn flag only gates play, so streams already playing
 * keep running when it is turned off. play unboxes both map entries, so addSound must have run for
 * an id first or play throws a NullPointerException.
 */
package com.torrarix.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundEffects {
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundPoolMap;
    private HashMap<Integer, Float> volumeMap;
    private Context mContext;
    private Boolean soundOn;

    /**
     * Builds the same three-stream pool on the music stream through the older constructor, with 0
     * as the quality argument; the constructor calls createNewSoundPool instead.
     */
    @SuppressWarnings("deprecation")
    protected void createOldSoundPool(){
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
    }

    protected void createNewSoundPool(){
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // Up to 3 simultaneous streams, as the legacy pool; the builder's default is one.
        soundPool = new SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(attributes)
            .build();
    }

    public SoundEffects(Context context) {
        mContext = context;
        soundOn = true;

        createNewSoundPool();

        soundPoolMap = new HashMap<>();
        volumeMap = new HashMap<>();

        // The music stream volume is read only to be logged; it does not change any sound's
        // playback volume.
        AudioManager mgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        int streamMaxVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Util.log(Util.DEBUG, this, "Volume = " + streamVolume + "/" + streamMaxVolume);
    }

    public void addSound(int resId, float volume) {
        int soundId = 0;
        // With no pool the id is stored as 0, and play then skips the pool but still finds the
        // entry.
        if(soundPool!=null) {
            soundId = soundPool.load(mContext, resId, 1);
        }
        soundPoolMap.put(resId, soundId);
        volumeMap.put(resId, volume);
    }

    public void setSoundOn(Boolean value) {
        soundOn = value;
    }

    public Boolean getSoundOn() {
        return soundOn;
    }

    public int play(int resId) {
        // Returns 0 when sound is off, the same value a failed play returns, so callers cannot
        // tell the two apart.
        if(soundOn) {
            int streamId = 0;
            int soundId = soundPoolMap.get(resId);
            float volume = volumeMap.get(resId);

            Util.log(Util.DEBUG, this, "Playing with volume:" + volume) ;
            if(soundPool!=null) {
                // Uses the same volume on left and right, priority 1, loop 0 to play once and rate
                // 1f for normal speed.
                streamId = soundPool.play(soundId, volume, volume, 1, 0, 1f);
            }
            return(streamId);
        } else {
            return(0);
        }

    }

    public void stop(int streamId) {
        if(soundPool!=null) {
            soundPool.stop(streamId);
        }
    }

    /**
     * The field still refers to the released pool afterwards, because nothing recreates it.
     */
    public void release() {
        soundPool.release();

    }
}
