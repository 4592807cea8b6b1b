// Stand-in for the device's sound mixer under Robolectric, whose ShadowSoundPool leaves
// SoundPool's native calls empty. Keeps samples and streams in memory; only what SoundPlayer calls.
package stubs;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {

    /** The mixer of the pool created last. */
    public static DeviceSoundPool last;

    /** Live streams: stream id to {sound id, left volume, right volume}. */
    public final TreeMap<Integer, float[]> streams = new TreeMap<>();
    public final Set<Integer>              samples = new HashSet<>();
    public boolean                         paused;

    @RealObject
    private SoundPool                         pool;
    private SoundPool.OnLoadCompleteListener listener;
    private int                               lastSampleId;
    private int                               lastStreamId;

    {
        last = this;
    }

    @Implementation
    protected void setOnLoadCompleteListener(final SoundPool.OnLoadCompleteListener l) {
        listener = l;
    }

    /** The listener hears of the load later, from the main looper, as on a device. */
    @Implementation
    protected int _load(final FileDescriptor fd, final long offset, final long length, final int priority) {
        final int sampleId = ++lastSampleId;
        samples.add(sampleId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if(listener != null) {
                listener.onLoadComplete(pool, sampleId, 0);
            }
        });
        return sampleId;
    }

    @Implementation
    protected boolean unload(final int sampleId) {
        return samples.remove(sampleId);
    }

    @Implementation
    protected int _play(final int sampleId, final float left, final float right, final int priority,
                        final int loop, final float rate, final int playerIId) {
        if(!samples.contains(sampleId)) {
            return 0;
        }
        // Loop and rate are ignored and streams never end by themselves here, unlike SoundPool,
        // where a non-looping stream stops when its sample finishes.
        streams.put(++lastStreamId, new float[] {sampleId, left, right});
        return lastStreamId;
    }

    @Implementation
    protected void stop(final int streamId) {
        streams.remove(streamId);
    }

    @Implementation
    protected void autoPause() {
        paused = true;
    }

    @Implementation
    protected void autoResume() {
        paused = false;
    }

    @Implementation
    protected void native_release() {
        streams.clear();
        samples.clear();
        listener = null;
    }
}
