package jp.ne.obbelor.unityplugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayerActivity;

import jp.ne.obbelor.arcatopia.Manifest;
import jp.ne.obbelor.arcatopia.resources.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.DeviceSoundPool;

import static android.content.pm.PackageManager.GET_PERMISSIONS;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    /**
     * Every MediaPlayer created during a test, in creation order, so index 0 is the first long
     * track started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private SoundPlayer player;
    private DeviceSoundPool device;
    private int jump;
    private int coin;

    @Before
    public void setUp() {
        // Every source reports a 200 ms duration and no preparation delay, so a prepared track
        // finishes once the looper clock passes 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        player = new SoundPlayer(Robolectric.buildActivity(UnityPlayerActivity.class).create().get());
    }

    /** SoundInit, then both clips loaded and called back. */
    private void init(final int streams) {
        player.SoundInit(streams);
        // DeviceSoundPool sets last in its instance initializer, so reading it right after
        // SoundInit gives the pool that SoundInit made.
        device = DeviceSoundPool.last;
        jump = player.loadSound("se_jump.wav");
        coin = player.loadSound("se_coin.wav");
        // Runs the load-complete callbacks the mixer posted; until this point the clips cannot
        // play.
        shadowOf(getMainLooper()).idle();
    }

    private List<Integer> playing() {
        final List<Integer> sounds = new ArrayList<>();
        for(final float[] stream : device.streams.values()) {
            // Index 0 holds the sound id stored as a float, and the cast turns it back into the
            // id.
            sounds.add((int) stream[0]);
        }
        return sounds;
    }

    private String lastLog() {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SoundPluginUnity");
        // Throws if nothing has been logged under this tag.
        return logs.get(logs.size() - 1).msg;
    }

    private State longTrack(final int index) {
        return shadowOf(players.get(index)).getState();
    }

    @Test
    public void clipPlaysOnlyAfterItsLoadCompletes() {
        init(2);
        final int bgm = player.loadSound("bgm_title.wav");
        player.playSound(bgm, 0);
        // The mixer already holds this sample and would accept the play, so an empty map shows
        // that SoundPlayer itself held the play back until the callback.
        assertTrue(device.streams.isEmpty());
        shadowOf(getMainLooper()).idle();
        player.playSound(bgm, 0);
        assertEquals(Arrays.asList(bgm), playing());
    }

    @Test
    public void playBeyondTheCapStopsTheOldestStream() {
        init(2);
        player.playSound(jump, 0);
        player.playSound(coin, 0);
        player.playSound(coin, 0);
        // With a cap of 2, the three plays get stream ids 1, 2 and 3, and the third play stops
        // stream 1.
        assertEquals(Arrays.asList(2, 3), new ArrayList<>(device.streams.keySet()));
    }

    @Test
    public void stopSoundStopsEveryStreamOfThatClipOnly() {
        init(3);
        player.playSound(jump, 0);
        player.playSound(coin, 0);
        player.playSound(jump, 0);
        player.stopSound(jump);
        // Jump holds streams 1 and 3 and coin holds stream 2, so only coin's sound id should
        // remain.
        assertEquals(Arrays.asList(coin), playing());
    }

    @Test
    public void missingAssetAndIdZeroAreRejected() {
        init(2);
        assertEquals(0, player.loadSound("missing.wav"));
        player.playSound(jump, 0);
        // Loading reported failure as 0; playing or stopping id 0 must leave jump's stream
        // untouched.
        player.playSound(0, 0);
        player.stopSound(0);
        assertEquals(Arrays.asList(jump), playing());
    }

    @Test
    public void unloadedClipNoLongerPlays() {
        init(2);
        player.unloadSound(jump);
        player.playSound(jump, 0);
        assertTrue(device.streams.isEmpty());
        assertEquals("File has not been loaded!  soundKey:" + jump, lastLog());
    }

    @Test
    public void volumeAppliesToWhatStartsAfterwards() {
        init(2);
        player.playSound(jump, 0);
        player.setVolume(0.5f);
        player.playSound(coin, 0);
        player.playLongSound("bgm_title.wav", -1);
        // Stream 1 started before setVolume at full volume and stream 2 started after it at 0.5;
        // the long track already carries 0.5 before the looper runs.
        assertEquals(1.0f, device.streams.get(1)[1], 0f);
        assertEquals(0.5f, device.streams.get(2)[1], 0f);
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0f);
    }

    @Test
    public void longTrackPlaysOnceUnlessLoopingAndIsReleasedWhenDone() {
        init(2);
        player.playLongSound("bgm_title.wav", -1);
        assertEquals(State.PREPARING, longTrack(0));
        shadowOf(getMainLooper()).idle();
        assertEquals(State.STARTED, longTrack(0));
        // A loop count of -1 makes the track loop.
        assertTrue(players.get(0).isLooping());

        player.playLongSound("bgm_title.wav", 1);
        // Starting a new long track releases the previous one at once.
        assertEquals(State.END, longTrack(0));
        shadowOf(getMainLooper()).idle();
        assertFalse(players.get(1).isLooping());
        // 300 ms passes the 200 ms duration, so the one-shot track completes and is released, and
        // autoResume must not bring it back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(State.END, longTrack(1));
        player.autoResume();
        assertEquals(State.END, longTrack(1));

        player.playLongSound("missing.ogg", -1);
        // A missing file creates no new MediaPlayer.
        assertEquals(2, players.size());
    }

    @Test
    public void stopLongSoundReleasesTheTrack() {
        init(2);
        player.playLongSound("bgm_title.wav", -1);
        shadowOf(getMainLooper()).idle();
        player.stopLongSound();
        assertEquals(State.END, longTrack(0));
    }

    @Test
    public void autoPauseAndResumeCoverPoolAndLongTrack() {
        init(2);
        player.playLongSound("bgm_title.wav", -1);
        shadowOf(getMainLooper()).idle();
        player.autoPause();
        assertTrue(device.paused);
        assertEquals(State.PAUSED, longTrack(0));
        player.autoResume();
        assertFalse(device.paused);
        assertEquals(State.STARTED, longTrack(0));
    }

    @Test
    public void releaseSoundLeavesNothing() {
        init(2);
        player.playSound(jump, 0);
        player.playLongSound("bgm_title.wav", -1);
        shadowOf(getMainLooper()).idle();
        player.releaseSound();
        assertTrue(device.streams.isEmpty());
        assertTrue(device.samples.isEmpty());
        assertEquals(State.END, longTrack(0));
        player.playSound(jump, 0);
        // After release the loaded ids are forgotten, so playing one only logs.
        assertEquals("File has not been loaded!  soundKey:" + jump, lastLog());
    }

    @Test
    public void manifestDeclaresThePermissionAndRNamesTheResource() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), GET_PERMISSIONS);
        // C2D_MESSAGE is expected as the first declared permission.
        assertEquals(Manifest.permission.C2D_MESSAGE, info.permissions[0].name);
        assertEquals("jp.ne.obbelor.arcatopia:xml/filepaths", app.getResources().getResourceName(R.xml.filepaths));
    }
}
