/*
 * Plays a scripted game session against SoundPlayer, reading the stream count, the clips, the long
 * track and its loop count from system properties with defaults. After each call it prints the
 * mixer's streams, its loaded samples, its pause flag and the long track's state. SoundPlayer's
 * own log lines go to standard output as well, so they appear between the printed steps.
 */
package jp.ne.obbelor.unityplugin;

import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import stubs.DeviceSoundPool;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: creates SoundPlayer with the activity and calls it as a game does, printing
 * each call and what the device stand-in then plays. Run and properties: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The MediaPlayer created most recently; it stays null until a long track is first started.
     */
    private MediaPlayer longTrack;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        // Tracks last 1000 ms and prepare without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> longTrack = mediaPlayer);
        final int      streams = Integer.parseInt(System.getProperty("streams", "2"));
        final String[] clips   = System.getProperty("clips", "se_jump.wav,se_coin.wav").split(",");
        final String   bgm     = System.getProperty("bgm", "bgm_title.wav");
        final int      loops   = Integer.parseInt(System.getProperty("loops", "-1"));

        final SoundPlayer player = new SoundPlayer(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        player.SoundInit(streams);
        show("SoundInit(" + streams + ")");
        final int[] ids = new int[clips.length];
        for(int i = 0; i < clips.length; i++) {
            ids[i] = player.loadSound(clips[i]);
            show("loadSound(\"" + clips[i] + "\") = " + ids[i]);
        }
        shadowOf(getMainLooper()).idle();
        show("main looper ran (load-complete callbacks)");
        // Plays max(streams, clips - 1) + 1 times, cycling through the ids. With the defaults that
        // is 3 plays (ids[0], ids[1], ids[0]) against a cap of 2, so the last play goes past the
        // cap. With more clips, every clip plays at least once.
        for(int i = 0; i <= Math.max(streams, clips.length - 1); i++) {
            player.playSound(ids[i % ids.length], 0);
            show("playSound(" + ids[i % ids.length] + ", 0)");
        }
        player.stopSound(ids[0]);
        show("stopSound(" + ids[0] + ")");
        player.setVolume(0.5f);
        show("setVolume(0.5)");
        player.playLongSound(bgm, loops);
        // Runs the posted prepare so the track is playing before it is shown.
        shadowOf(getMainLooper()).idle();
        show("playLongSound(\"" + bgm + "\", " + loops + "), prepared");
        player.autoPause();
        show("autoPause()");
        player.autoResume();
        show("autoResume()");
        player.stopLongSound();
        show("stopLongSound()");
        player.unloadSound(ids[ids.length - 1]);
        show("unloadSound(" + ids[ids.length - 1] + ")");
        player.releaseSound();
        show("releaseSound()");
    }

    private void show(final String call) {
        // The pool that SoundInit created, because the mixer stores itself in last when it is
        // constructed.
        final DeviceSoundPool device  = DeviceSoundPool.last;
        String                streams = "";
        for(final Map.Entry<Integer, float[]> stream : device.streams.entrySet()) {
            streams += " " + stream.getKey() + "=sound " + (int) stream.getValue()[0] + " vol " + stream.getValue()[1];
        }
        System.out.println(call + "\n    device: streams {" + streams + " }, clips " + device.samples
                           + (device.paused ? ", pool paused" : "") + ", long track "
                           + (longTrack == null ? "none" : shadowOf(longTrack).getState()));
    }
}
