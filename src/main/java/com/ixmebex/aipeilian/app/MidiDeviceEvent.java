/*
 * Empty marker classes; subscribers match on the class alone.
 */
package com.ixmebex.aipeilian.app;

/* 钢琴连接状态事件，经 EventBus 发送 */
public interface MidiDeviceEvent {
    class Connected {
    }

    class DisConnected {
    }

    class AdjustFinished {
    }
}
