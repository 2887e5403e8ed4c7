/*
 * Wraps a native synthesizer behind render threads. open starts THREAD_COUNT threads, and each one
 * creates its own native handle, configures it, loads the sound font, then loops filling a
 * 2048-sample buffer and writing it to a streaming AudioTrack. synchronize hands incoming bytes to
 * every live thread's handle, and each thread's lock keeps that call from overlapping a buffer
 * fill. close signals and joins every thread, and on its way out each thread releases its
 * AudioTrack, unloads the font and closes its handle.
 */
package com.soltevo.midi_utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

final class FluidSynth {

    /**
     * Each started thread gets its own native handle and its own AudioTrack.
     */
    static final int THREAD_COUNT = 1;

    /**
     * Guarded by its own monitor in open, close and synchronize, so data is never sent while the
     * list is changing.
     */
    private ArrayList<SynchronizeThread> synchronizeThreads;

    private String soundFont = null;
    private int sampleRate = 0;
    private int channelConfig = -1;

    FluidSynth(String soundFont, int sampleRate, int channelConfig) {
        this.soundFont = soundFont;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;

        synchronizeThreads = new ArrayList<SynchronizeThread>();
    }

    void open() {
        synchronized (synchronizeThreads) {
            // A second open does nothing while threads exist; after close clears the list, open
            // starts new threads.
            if (synchronizeThreads.isEmpty()) {
                for (int i = 0; i < THREAD_COUNT; ++i) {
                    SynchronizeThread thread = new SynchronizeThread(this);
                    synchronizeThreads.add(thread);

                    thread.start();
                }
            }
        }
    }

    void close() {
        synchronized (synchronizeThreads) {
            for (SynchronizeThread thread : synchronizeThreads) {
                thread.close();
            }
            // Each thread.close waits for that thread to end, unless the join is interrupted,
            // before the list is emptied.
            synchronizeThreads.clear();
        }
    }

    /**
     * Skips closed threads and threads without a handle yet; each thread's lock keeps input from
     * overlapping buffer filling.
     */
    void synchronize(byte[] data) {
        synchronized (synchronizeThreads) {
            for (SynchronizeThread thread : synchronizeThreads) {
                if (thread.handle == 0L
                        || thread.running == false) {
                    continue;
                }
                synchronized (thread.lock) {
                    nativeSynchronize(thread.handle, data);
                }
            }
        }
    }

    private static class SynchronizeThread extends Thread {

        /**
         * 0 until run opens it and again after closeHandle. synchronize reads it from other
         * threads to skip handles that are not ready.
         */
        private long handle = 0L;

        /**
         * Monitor shared by nativeFillBuffer in run and nativeSynchronize in
         * FluidSynth.synchronize.
         */
        private Object lock = new Object();
        // Set from the start, so a close during setup still ends the thread before its loop;
        // volatile, so the render loop sees a close from another thread.
        private volatile boolean running = true;

        FluidSynth fluidSynth;

        SynchronizeThread(FluidSynth fluidSynth) {
            this.fluidSynth = fluidSynth;
        }

        /**
         * Only the first call clears the flag and joins; later calls return at once.
         */
        public void close() {
            if (!running) {
                return;
            }

            running = false;
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void closeHandle() {
            nativeClose(handle);
            handle = 0L;
        }

        /**
         * Takes the sample rate from the owner and sets fixed values for the other settings; the
         * return codes are not checked.
         */
        private void confFluidSynth() {
            nativeSetNum(handle, "synth.sample-rate", fluidSynth.sampleRate);
            nativeSetInt(handle, "synth.audio-channels", 1);
            nativeSetInt(handle, "synth.cpu-cores", 2);
            nativeSetNum(handle, "synth.gain", 1.0);
        }

        @Override
        public void run() {
            super.run();

            // Each setup failure here (a zero handle, a non-zero ready result, or fewer than one
            // font loaded) returns before any AudioTrack exists and leaves running true. close
            // still returns, because join sees that the thread has already ended.
            handle = nativeOpen();
            if (handle == 0L) {
                return;
            }

            confFluidSynth();

            // A non-zero ready result closes the handle and ends the thread.
            if (nativeReady(handle) != 0) {
                closeHandle();
                return;
            }

            if (nativeLoadFont(handle, fluidSynth.soundFont) < 1) {
                closeHandle();
                return;
            }

            // The AudioTrack gets the minimum buffer for 16-bit PCM at this rate and channel mask;
            // the 2048-short render buffer is separate from it.
            int bufferSize = AudioTrack.getMinBufferSize(fluidSynth.sampleRate,
                    fluidSynth.channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT);


            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    fluidSynth.sampleRate,
                    fluidSynth.channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize,
                    AudioTrack.MODE_STREAM);

            audioTrack.play();

            final short buffer[] = new short[2048];
            final int bufferLen = buffer.length;
            // Each pass renders under the lock and then writes outside it, so synchronize can get
            // in while the streaming write blocks.
            while (running) {
                synchronized (lock) {
                    nativeFillBuffer(handle, buffer);
                }
                audioTrack.write(buffer, 0, bufferLen);
            }

            // Reached once close clears running. The track is flushed, stopped and released before
            // the font and the handle are freed.
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();

            nativeUnLoadFont(handle, fluidSynth.soundFont);
            closeHandle();
        }
    }

    private static native long nativeOpen();

    private static native void nativeClose(long handle);

    private static native int nativeReady(long handle);

    private static native void nativeSynchronize(long handle, byte[] data);

    private static native int nativeSetInt(long handle, String key, int value);

    private static native int nativeSetNum(long handle, String key, double value);

    private static native int nativeSetStr(long handle, String key, String value);

    private static native int nativeLoadFont(long handle, String soundFont);

    private static native void nativeUnLoadFont(long handle, String soundFont);

    private static native void nativeFillBuffer(long handle, short[] buffer);
}
