/*
 * Plays raw MIDI bytes through one process-wide FluidSynth software synthesizer, reached through
 * getInstance. A caller must call setContext before open. open copies the sound font out of the
 * app assets into the app files directory and builds the synthesizer from that path; without a
 * context the copy yields null and open returns false. play forwards bytes only while the
 * synthesizer exists, and close releases it so that a later open builds a new one.
 */
package com.soltevo.midi_utils;

import android.content.Context;
import android.media.AudioFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VirtualMidiSoundPlayer {
    static{
        // Loaded in the static initializer, so the library is present before any FluidSynth is
        // created; if it cannot be found, class initialization fails.
        System.loadLibrary("midi-utils");
    }
    /**
     * Eager singleton; the context and synthesizer fields below are shared by every caller of
     * getInstance.
     */
    private static final VirtualMidiSoundPlayer instance=new VirtualMidiSoundPlayer();
    private Context context=null;
    private FluidSynth fluidSynth=null;

    private VirtualMidiSoundPlayer(){

    }
    public static VirtualMidiSoundPlayer getInstance(){
        return instance;
    }
    public void setContext(Context context){
        this.context=context;
    }
    /**
     * 打开音源播放器
     * @return 是否成功打开
     */
    public boolean open(){
        // When a synthesizer already exists, open skips the copy and the construction and just
        // reports true.
        if(fluidSynth==null){
            String sf_path=copyFileFromAssets("SC55_Piano_V2.sf2");
            if(sf_path!=null){
                // 初始化合成器
                fluidSynth=new FluidSynth(sf_path,44100,AudioFormat.CHANNEL_OUT_STEREO);
                fluidSynth.open();
            }
        }
        return fluidSynth!=null;
    }

    /**
     * 播放指定MIDI数据
     * @param event MIDI事件数据
     * @return 0表示成功，否则表示失败
     */
    public int play(byte[] event)
    {
        // Returns -1 before open or after close, and 0 otherwise, whatever synchronize does with
        // the bytes.
        if(fluidSynth==null) return -1;
        fluidSynth.synchronize(event);
        return 0;
    }

    /**
     * 关闭音源播放器
     */
    public void close(){
        if(fluidSynth!=null){
            fluidSynth.close();
            // Clearing the field is what lets the next open create a fresh synthesizer.
            fluidSynth=null;
        }
    }

    /**
     * 从assets中复制文件
     */
    private String copyFileFromAssets(String fileName){
        // Returns the absolute path of the copy, or null when there is no context or the copy
        // failed.
        if(context==null) return null;
        File file=new File(context.getFilesDir(),fileName);
        // An existing file is reused without checking its size; a copy that failed is deleted
        // below, so it is made again here.
        if(file.exists()) return file.getAbsolutePath();

        InputStream is=null;
        FileOutputStream fos=null;
        String file_path=null;
        try {
            is=context.getAssets().open(fileName);
            fos=new FileOutputStream(file);

            byte[] buffer=new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at the end of the stream.
            while((len=is.read(buffer))>0)
            {
                fos.write(buffer,0,len);
            }
            file_path=file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(fos!=null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close counts as a failed copy, so the partly written file is removed
                // below.
                file_path=null;
            }
            try {
                if(is!=null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
                file_path=null;
            }
            if(file_path==null) file.delete();
        }
        return file_path;
    }
}
