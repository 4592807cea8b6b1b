/*
 * Plays short sound effects through a SoundPool and one longer track at a time through a
 * MediaPlayer, both read from the activity's assets. SoundInit must run before loading or playing,
 * since it builds the pool and the load listener that fills mSoundsSet; play and stop ignore any
 * id not in that set. playSound and stopSound check the set on the calling thread, then post play
 * or stop to the UI thread. Started streams are kept oldest first so the oldest can be stopped at
 * the stream limit.
 */
package jp.ne.obbelor.unityplugin;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class SoundPlayer {

    private final UnityPlayerActivity mActivity;
    private       SoundPool           mSoundPool;
    private       MediaPlayer         mMediaPlayer;

    /**
     * Pairs of (sound id, stream id) in start order; entries leave only through the limit check in
     * play, through stop and through releaseSound.
     */
    private final LinkedList<Pair<Integer, Integer>> mStreamIdBySoundIdList;
    /**
     * Sample ids whose load the pool has reported complete, added by the listener set in
     * SoundInit.
     */
    private final HashSet<Integer>                   mSoundsSet;

    private int   mMaxStreamCount;
    /**
     * Volume used for both channels of each new stream and each new long track.
     */
    private float mLeftVolume  = 1.0f;
    private float mRightVolume = 1.0f;

    public SoundPlayer(final UnityPlayerActivity activity) {

        mActivity = activity;
        mSoundsSet = new HashSet<>();
        mStreamIdBySoundIdList = new LinkedList<>();
    }

    public void SoundInit(final int maxStreamCount) {

        mMaxStreamCount = maxStreamCount;

        final AudioAttributes attr = new AudioAttributes.Builder()
                                                        .setUsage(AudioAttributes.USAGE_GAME       )
                                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                        .build();
        mSoundPool = new SoundPool.Builder()
                                  .setAudioAttributes(attr)
                                  .setMaxStreams(maxStreamCount)
                                  .build();

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(final SoundPool soundPool,
                                       final int       sampleId,
                                       final int       status) {
                mSoundsSet.add(sampleId);
            }
        });
    }

    public void setVolume(final float volume) {

        // Only affects later play and playLongSound calls; streams and a track already playing
        // keep their volume.
        mLeftVolume  = mRightVolume = volume;
    }

    public void play(final int soundId,
                     final int loops) {

        if(!mSoundsSet.contains(soundId)) {
            return;
        }

        // Priority 1 and normal rate 1.0f; loops goes straight to the pool, where 0 plays once and
        // -1 repeats until stopped.
        final int streamId = mSoundPool.play(soundId,
                                             mLeftVolume,
                                             mRightVolume,
                                             1,
                                             loops,
                                             1.0f);
        if(streamId == 0) {
            return;
        }

        // Stream limit reached: stop the oldest tracked stream
        if(mMaxStreamCount <= mStreamIdBySoundIdList.size()) {
            // With a limit of 4 and four tracked entries, a fifth stream stops and drops the
            // first, then is appended, keeping four.
            final Pair<Integer, Integer> oldest = mStreamIdBySoundIdList.pollFirst();
            if(oldest != null) {
                mSoundPool.stop(oldest.second);
            }
        }

        mStreamIdBySoundIdList.addLast(Pair.create(soundId,
                                                   streamId));
    }

    public void playSound(final int sKey,
                          final int loops) {

        // Key 0 is what loadSound returns for a missing asset, so it is rejected here along with
        // ids not yet loaded.
        if(!mSoundsSet.contains(sKey) || sKey == 0) {
            Log.e("SoundPluginUnity", "File has not been loaded!  soundKey:" + sKey);
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                play(sKey, loops);
            }
        });
    }

    public void playLongSound(final String name,
                              final int    loops) {

        // Any previous track is stopped and released first, so at most one MediaPlayer is held.
        stopLongSound();

        try {
            final AssetFileDescriptor afd = mActivity.getAssets()
                                                     .openFd(name);

            mMediaPlayer = new MediaPlayer();
            try {
                mMediaPlayer.setDataSource(afd.getFileDescriptor(),
                                           afd.getStartOffset(),
                                           afd.getLength());
            }
            finally {
                afd.close();
            }
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
            // Only -1 loops forever; any other value plays the track once.
            mMediaPlayer.setLooping(loops == -1);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    stopLongSound();
                }
            });
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mp.start();
                }
            });

            // Preparation runs asynchronously and returns at once; playback starts in the prepared
            // listener.
            mMediaPlayer.prepareAsync();
        }
        catch(IllegalArgumentException e) {
            Log.e("SoundPluginUnity",
                  "MediaPlayer setDataSource if it is called in an invalid state Error:" + name);
        }
        catch(IllegalStateException e) {
            Log.e("SoundPluginUnity",
                  "MediaPlayer setDataSource if fd is not a valid FileDescriptor Error:" + name);
        }
        catch(IOException e) {
            Log.e("SoundPluginUnity",
                  "MediaPlayer setDataSource if fd can not be read Error:" + name);
        }
    }


    public void stop(final int soundId) {
        if(!mSoundsSet.contains(soundId)) {
            return;
        }
        final ListIterator<Pair<Integer, Integer>> iterator = mStreamIdBySoundIdList.listIterator();

        while(iterator.hasNext()) {
            final Pair<Integer, Integer> entry = iterator.next();
            // entry.first is unboxed to compare numerically with soundId; the loop keeps going so
            // every stream of this sound is stopped and removed.
            if(entry.first != soundId) {
                continue;
            }
            mSoundPool.stop(entry.second);
            iterator.remove();
        }
    }

    public void stopSound(final int sKey) {

        if(!mSoundsSet.contains(sKey) || sKey == 0) {
            Log.e("SoundPluginUnity", "File has not been loaded!  soundKey:" + sKey);
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stop(sKey);
            }
        });
    }

    public void stopLongSound() {

        if(mMediaPlayer != null) {
            // Stop is called only while playing; release runs either way, and nulling the field
            // lets later calls see no track.
            if(mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public int loadSound(final String name) {

        AssetFileDescriptor afd = null;

        try {
            afd = mActivity.getAssets()
                           .openFd(name);
        }
        catch(IOException e) {
            Log.e("SoundPluginUnity", "File does not exist!  soundName:" + name);
            // 0 tells the caller the asset could not be opened; playSound and stopSound reject it.
            return 0;
        }

        // Loading finishes later; the id enters mSoundsSet only when the load listener fires, so
        // playing it at once is ignored.
        final int soundId = mSoundPool.load(afd, 1);
        try {
            afd.close();
        }
        catch(IOException e) {
        }

        // An id already in the set is only logged; it is still returned.
        if(mSoundsSet.contains(soundId)) {
            Log.e("SoundPluginUnity", "File has been already loaded!  soundName:" + name);
        }

        return soundId;
    }

    public void unloadSound(final int soundId) {

        if(mSoundPool.unload(soundId)) {
            mSoundsSet.remove(soundId);
        }
        else {
            Log.e("SoundPluginUnity", "File has not been loaded!  soundId:" + soundId);
        }
    }

    public void releaseSound() {

        if(mSoundPool != null) {
            // After release the pool cannot be reused, so SoundInit must run again before further
            // loads.
            mSoundPool.release();
        }
        if(!mSoundsSet.isEmpty()) {
            mSoundsSet.clear();
        }
        mStreamIdBySoundIdList.clear();
        stopLongSound();
    }

    public void autoPause() {

        if(mSoundPool != null) {
            mSoundPool.autoPause();
        }
        // The long track is paused only if playing, so a stopped or preparing one is left alone.
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void autoResume() {

        if(mSoundPool != null) {
            mSoundPool.autoResume();
        }
        if(mMediaPlayer != null) {
            // start is called whenever a track exists, whether or not autoPause paused it.
            mMediaPlayer.start();
        }
    }
}
