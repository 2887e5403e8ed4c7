/*
 * Callback for write failures; MidiOutputDevice forwards it to its own listener.
 */
package jp.selronia.blemidi.listener;

public interface OnBleWriteErrorListener {


    /**
     * 当写的时候出错回调
     */
    void onWriteError();
}
