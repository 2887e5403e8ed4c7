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
    private volatile boolean quit = false;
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
        // The flag is set before the waiting thread is woken, so it sees the new value and ends.
        this.quit = quit;
        this.play();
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
            // When the previous message was due to go out, kept across batches.
            long lastPlayedTime = 0L;
            while (!quit) {
                List<MidiData> readList = queue.getReadList();
                synchronized (lock) {
                    // The quit and empty checks and the wait share the monitor that play() notifies
                    // under, so a notify after a push or a quit cannot come between them.
                    if (!quit && readList.isEmpty() && queue.getWriteListSize() == 0) {
                        Log.w(TAG, name + "wait....");
                        lock.wait();
                        // After waking, the buffers are swapped so the read list gets whatever was
                        // written while this thread was waiting.
                        queue.swap();
                        readList = queue.getReadList();
                    }
                }
                Log.w(TAG, "queue read size[" + readList.size() + "]queue write size["+queue.getWriteListSize()+"]");
                Iterator<MidiData> iterator = readList.iterator();
                while (iterator.hasNext()) {
                    MidiData data = iterator.next();
                    // Entries with a negative delta are skipped, and so are all remaining entries
                    // once quit is set; the list is still cleared below.
                    if(data.getDelta() < 0 || quit){
                        continue;
                    }

                    // What is left of the delta since the previous message went out. Example: a raw
                    // delta of 20, 5 ms after the previous send, gives 15; a message that comes
                    // after its gap has passed goes out at once.
                    long now = System.currentTimeMillis();
                    long delta = data.getDelta() - (now - lastPlayedTime);
                    Log.w(TAG, name+"enQueue play:t1["+ now +"]delta["+(delta)+"]rawDelta["+data.getDelta()+"]]lastPlayedTime["+lastPlayedTime+"]["+ WebMidiUtils.bytesToHexString(data.getData())+"]queue write size["+queue.getWriteListSize()+"]");
                    if(delta > 0){
                        // Waits out the gap to the previous message, so the page's timing is kept.
                        Thread.sleep(delta);
                    }

                    if(virtualDevice) {
                        VirtualMidiSoundPlayer.getInstance().play(data.getData());
                    }else {
                        MidiDevice.getInstance().sendMidi(data.getData());
                    }

                    // The time it was due, so a late wake-up is taken off the next entry's delta.
                    lastPlayedTime = now + (delta > 0 ? delta : 0);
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
