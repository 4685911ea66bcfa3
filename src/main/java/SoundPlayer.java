/*
 * Plays MIDI tracks held as byte arrays through MMAPI. loadTrack copies a chunk from the owner
 * into a slot, and requestPlay marks a loaded slot as pending when sound is enabled, the
 * priorities allow it and 500 ms have passed since the last start. run, the Runnable entry point,
 * then replaces any current Player with one built from the pending slot. Most methods synchronize
 * on the instance, and once release sets stopped, run and loadTrack do nothing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable
{
    private SpriteGameCanvas owner;
    private int trackCount;
    /**
     * This is static, so the 500 ms gap is shared by every instance.
     */
    private static long lastStartTime;
    private volatile boolean stopped;
    /**
     * A value of -1 means no track is waiting to be started.
     */
    private int pendingTrack;
    private int currentTrack;
    private int[] loopCounts;
    /**
     * loadTrack only ever writes 0 here, so the priority comparisons in requestPlay always pass.
     */
    private int[] priorities;
    private byte[][] trackData;
    private Player player;
    
    public final synchronized void release() {
        if (!this.stopped) {
            this.stopped = true;
            this.unloadTrack(-1);
        }
    }
    
    private boolean canPlay() {
        // Settings are reloaded on every check, so a changed soundEnabled takes effect before the
        // next play.
        this.owner.loadSettings(false);
        return !this.stopped && this.owner.soundEnabled;
    }
    
    public final synchronized void run() {
        if (this.canPlay()) {
            // The index is copied first because stopPlayer resets pendingTrack to -1.
            final int pendingTrack = this.pendingTrack;
            if (pendingTrack >= 0) {
                this.stopPlayer();
                this.pendingTrack = -1;
                try {
                    (this.player = Manager.createPlayer(new ByteArrayInputStream(this.trackData[pendingTrack]), "audio/midi")).realize();
                    this.player.prefetch();
                    this.player.setLoopCount(this.loopCounts[pendingTrack]);
                    this.player.start();
                    SoundPlayer.lastStartTime = System.currentTimeMillis();
                }
                catch (Throwable t) {
                    // On failure currentTrack remains -1, as stopPlayer left it, and the request
                    // is dropped.
                    return;
                }
                this.currentTrack = pendingTrack;
            }
        }
    }
    
    public final synchronized void loadTrack(final int slot, final int chunkId, final int loopCount, final int priority) {
        if (!this.stopped) {
            // Reloading a slot first unloads it, which stops playback if that slot is current or
            // pending.
            if (this.trackData[slot] != null) {
                this.unloadTrack(slot);
            }
            this.loopCounts[slot] = loopCount;
            this.priorities[slot] = 0;
            try {
                // If fetching the chunk throws, the error is swallowed and the slot stays null, so
                // requestPlay ignores it.
                final byte[] chunk = this.owner.getChunk(chunkId);
                System.gc();
                this.trackData[slot] = chunk;
            }
            catch (Throwable t) {}
        }
    }
    
    public final synchronized void unloadTrack(final int slot) {
        // Passing -1 unloads every slot below trackCount.
        if (slot == -1) {
            for (int i = 0; i < this.trackCount; ++i) {
                this.unloadTrack(i);
            }
            return;
        }
        if (this.currentTrack == slot || this.pendingTrack == slot) {
            this.stopPlayer();
        }
        if (this.trackData[slot] != null) {
            this.trackData[slot] = null;
            System.gc();
        }
    }
    
    public final void requestPlay(final int slot) {
        if (this.canPlay() && this.trackData[slot] != null && (this.pendingTrack < 0 || this.priorities[this.pendingTrack] <= this.priorities[slot]) && System.currentTimeMillis() - SoundPlayer.lastStartTime >= 500L) {
            final int currentTrack = this.currentTrack;
            // A new request replaces the current track only when
            // nothing is playing or its priority is not lower.
            if (this.player == null || this.player.getState() != Player.STARTED || this.priorities[currentTrack] <= this.priorities[slot]) {
                this.pendingTrack = slot;
            }
        }
    }
    
    public final synchronized void stopPlayer() {
        if (this.player != null) {
            try {
                // Only a started player is stopped, but every player is closed, and errors are
                // ignored so the references are always cleared.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                this.player.close();
            }
            catch (Throwable t) {}
            this.player = null;
        }
        this.pendingTrack = -1;
        this.currentTrack = -1;
    }
    
    public SoundPlayer(final SpriteGameCanvas owner, final int trackCount) {
        // trackData always has 7 slots, while loopCounts and priorities have trackCount, so a
        // track index must fit both.
        this.trackData = new byte[7][];
        this.owner = owner;
        this.pendingTrack = -1;
        this.currentTrack = -1;
        this.trackCount = trackCount;
        this.loopCounts = new int[trackCount];
        this.priorities = new int[trackCount];
        // The player registers itself in the owner's soundPlayer field.
        owner.soundPlayer = this;
    }
}
