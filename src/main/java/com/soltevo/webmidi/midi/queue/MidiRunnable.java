package com.soltevo.webmidi.midi.queue;

import android.util.Log;

import com.soltevo.midi_utils.VirtualMidiSoundPlayer;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.webmidi.midi.WebMidiUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Plays queued MIDI messages on its own thread, sending each to the virtual player or the hardware
 * device depending on the constructor flag.
 */
public class MidiRunnable implements Runnable {
    private static final String TAG = "MidiRunnable";
    private static final String NAME_FOR_VIRTUAL = "[V]";
    private static final String NAME_FOR_MIDI_DEVICE = "[M]";
    private boolean quit = false;
    private DoubleBufferQueue queue;
    private Object lock = new Object();
    private boolean virtualDevice;
    private String name;

    public MidiRunnable(boolean virtualDevice) {
        this.name = NAME_FOR_MIDI_DEVICE;
        this.virtualDevice = virtualDevice;
        if(virtualDevice) {
            name = NAME_FOR_VIRTUAL;
        }

        queue = new DoubleBufferQueue();
    }

    public void setQuit(boolean quit) {
        // The waiting thread is woken before the flag is set, so a loop that is waiting on an
        // empty list continues; quit is not volatile, so the thread may not see the new value at
        // once.
        this.play();
        this.quit = quit;
    }

    public DoubleBufferQueue getQueue() {
        return queue;
    }

    public void play(){
        try {
            synchronized (lock){
                lock.notify();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public void run() {
        try {
            while (!quit) {
                List<MidiData> readList = queue.getReadList();
                synchronized (lock) {
                    // The empty check and the wait share the monitor that play() notifies under,
                    // so a notify cannot come between them.
                    if (readList.isEmpty()) {
                        Log.w(TAG, name + "wait....");
                        lock.wait();
                        // After waking, the buffers are swapped so the read list gets whatever was
                        // written while this thread was waiting.
                        queue.swap();
                    }
                }
                Log.w(TAG, "queue read size[" + readList.size() + "]queue write size["+queue.getWriteListSize()+"]");
                Iterator<MidiData> iterator = readList.iterator();
                long lastPlayedTime = 0L;
                while (iterator.hasNext()) {
                    MidiData data = iterator.next();
                    // Entries with a negative delta are skipped, and so are all remaining entries
                    // once quit is set; the list is still cleared below.
                    if(data.getDelta() < 0 || quit){
                        continue;
                    }

                    // lastPlayedTime holds how late the previous send was. Example: a raw delta of
                    // 20 following a lastPlayedTime of 5 gives 15; a value of zero or less
                    // subtracts nothing.
                    long delta = data.getDelta() - (lastPlayedTime > 0 ? lastPlayedTime : 0);
                    long t1 = System.currentTimeMillis();
                    Log.w(TAG, name+"enQueue play:t1["+ t1 +"]delta["+(delta)+"]rawDelta["+data.getDelta()+"]]lastPlayedTime["+lastPlayedTime+"]["+ WebMidiUtils.bytesToHexString(data.getData())+"]queue write size["+queue.getWriteListSize()+"]");
                    if(delta > 0){
                        // Waits out the gap to the previous message, so the page's timing is kept.
                        Thread.sleep(delta);
                    }

                    if(virtualDevice) {
                        VirtualMidiSoundPlayer.getInstance().play(data.getData());
                    }else {
                        MidiDevice.getInstance().sendMidi(data.getData());
                    }
                    long t2 = System.currentTimeMillis();

                    if(delta > 0){
                        // Time spent beyond delta (late wake-up and send time), taken off the next
                        // entry's delta.
                        lastPlayedTime = t2 - t1 - delta;
                    }else {
                        lastPlayedTime = 0L;
                    }
                }
                readList.clear();
                // The buffers are swapped only when the write side has data; otherwise the next
                // pass finds the read list empty and waits.
                if(queue.getWriteListSize() > 0){
                    queue.swap();
                }
            }

            clearQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w(TAG,name+"MidiRunnable quit!!");
    }

    private void clearQueue() {
        // Swaps first so that pending written entries are the ones that get cleared.
        queue.swap();
        queue.getReadList().clear();
    }
}
