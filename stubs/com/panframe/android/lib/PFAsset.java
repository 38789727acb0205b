// Stand-in for Panframe (a 360° video player library): a video that "plays" on a clock without
// decoding frames. Its duration comes from the mp4's movie header (moov/mvhd); status changes go
// to the observer on the main thread (LOADED or ERROR is posted after creation, the others are
// reported as they happen), and COMPLETE comes when the playback time reaches the duration.
package com.panframe.android.lib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PFAsset {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Uri uri;
    private PFAssetObserver observer;
    private PFAssetStatus status;
    private long durationMs;
    private long positionMs;     // playback time when playing last started, or the current one
    private long startedAt;      // SystemClock.uptimeMillis() when playing last started
    private boolean released;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    PFAsset(Uri uri, PFAssetObserver observer) {
        this.uri = uri;
        this.observer = observer;
        try {
            durationMs = readDurationMs(new File(uri.getPath()));
            status = PFAssetStatus.LOADED;
        } catch (IOException | RuntimeException e) {
            status = PFAssetStatus.ERROR;
        }
        final PFAssetStatus loaded = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                report(loaded);
            }
        });
    }

    public synchronized PFAssetStatus getStatus() {
        return status;
    }

    public synchronized void play() {
        if (released || status == PFAssetStatus.ERROR || status == PFAssetStatus.PLAYING) return;
        if (positionMs >= durationMs) positionMs = 0;
        startedAt = SystemClock.uptimeMillis();
        status = PFAssetStatus.PLAYING;
        scheduleTick();
        report(status);
    }

    public synchronized void pause() {
        if (released || status != PFAssetStatus.PLAYING) return;
        positionMs = currentMs();
        handler.removeCallbacks(tick);
        status = PFAssetStatus.PAUSED;
        report(status);
    }

    public synchronized void stop() {
        if (released || status == PFAssetStatus.ERROR) return;
        positionMs = 0;
        handler.removeCallbacks(tick);
        status = PFAssetStatus.STOPPED;
        report(status);
    }

    public synchronized void release() {
        handler.removeCallbacksAndMessages(null);
        if (status == PFAssetStatus.PLAYING) positionMs = currentMs();
        released = true;
        observer = null;
    }

    /** Duration in seconds. */
    public synchronized float getDuration() {
        return durationMs / 1000f;
    }

    /** Playback time in seconds. */
    public synchronized float getPlaybackTime() {
        return currentMs() / 1000f;
    }

    /** Seeks to the given time in seconds (kept within 0..duration). */
    public synchronized void setPLaybackTime(float seconds) {
        positionMs = Math.max(0, Math.min(durationMs, (long) (seconds * 1000)));
        if (status == PFAssetStatus.PLAYING && !released) {
            startedAt = SystemClock.uptimeMillis();
            scheduleTick();
        }
    }

    /** No sound is played, so the volume has no effect. */
    public void setVolume(float volume) {
    }

    /** The file is local, so it is always fully there. */
    public int getDownloadProgress() {
        return 100;
    }

    public String getUrl() {
        return uri.toString();
    }

    private long currentMs() {
        if (status != PFAssetStatus.PLAYING || released) return positionMs;
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - startedAt);
    }

    private void scheduleTick() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, Math.max(0, durationMs - currentMs()));
    }

    private synchronized void onTick() {
        if (released || status != PFAssetStatus.PLAYING) return;
        if (currentMs() >= durationMs) {
            positionMs = durationMs;
            status = PFAssetStatus.COMPLETE;
            report(status);
        } else {
            scheduleTick();
        }
    }

    private void report(PFAssetStatus reported) {
        if (observer != null && !released) observer.onStatusMessage(this, reported);
    }

    /** Reads moov/mvhd: duration / timescale, in milliseconds. */
    static long readDurationMs(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long[] moov = findBox(in, 0, in.length(), "moov");
            if (moov == null) throw new IOException("no moov box in " + file);
            long[] mvhd = findBox(in, moov[0], moov[1], "mvhd");
            if (mvhd == null) throw new IOException("no mvhd box in " + file);
            in.seek(mvhd[0]);
            int version = in.readInt() >>> 24;
            long timescale;
            long duration;
            if (version == 1) {
                in.skipBytes(16);
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readLong();
            } else {
                in.skipBytes(8);
                timescale = in.readInt() & 0xFFFFFFFFL;
                duration = in.readInt() & 0xFFFFFFFFL;
            }
            if (timescale == 0) throw new IOException("mvhd timescale is 0 in " + file);
            return (long) (duration * 1000.0 / timescale);
        } finally {
            in.close();
        }
    }

    /** Finds a box of the given type among the boxes in [start, end); returns its body's {start, end}. */
    private static long[] findBox(RandomAccessFile in, long start, long end, String type) throws IOException {
        long pos = start;
        byte[] name = new byte[4];
        while (pos + 8 <= end) {
            in.seek(pos);
            long size = in.readInt() & 0xFFFFFFFFL;
            in.readFully(name);
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header || pos + size > end) return null;
            if (type.equals(new String(name, "US-ASCII"))) return new long[]{pos + header, pos + size};
            pos += size;
        }
        return null;
    }
}
