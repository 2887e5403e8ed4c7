/*
 * Every method locks the queue, so a push and a swap never interleave. swap exchanges the two list
 * references without copying, and nothing here clears either list. getReadList hands out the live
 * list, so the reader has to finish with it before the next swap turns it into the write buffer.
 */
package com.soltevo.webmidi.midi.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * 双缓冲队列：写入方 push 到写缓冲，播放线程读读缓冲，swap 交换两者。
 * lastTimeStamp 为最后入队数据的时间戳，-1 表示尚无数据。
 */
public class DoubleBufferQueue {
    private List<MidiData> readList = new ArrayList<>();
    private List<MidiData> writeList = new ArrayList<>();
    private long lastTimeStamp = -1;

    public synchronized void push(MidiData data) {
        writeList.add(data);
    }

    public synchronized List<MidiData> getReadList() {
        return readList;
    }

    public synchronized int getWriteListSize() {
        return writeList.size();
    }

    public synchronized void swap() {
        List<MidiData> list = readList;
        readList = writeList;
        writeList = list;
    }

    public synchronized long getLastTimeStamp() {
        return lastTimeStamp;
    }

    public synchronized void setLastTimeStamp(long lastTimeStamp) {
        this.lastTimeStamp = lastTimeStamp;
    }
}
