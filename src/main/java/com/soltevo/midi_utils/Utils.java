package com.soltevo.midi_utils;

// MIDI相关工具类
public final class Utils {
    /**
     * 将毫秒时间转换为tick时间
     * @param timeMs        时间值（毫秒）
     * @param bpm           乐曲的节奏
     * @param ppq           乐曲的分辨率
     * @param div           计算所用的换算参数
     * @return              转换后的tick时间
     */
    public static long msToTicks(long timeMs,long bpm,long ppq,long div){
        // Any zero argument short-circuits to 0 ticks, which also avoids dividing by a zero div.
        if(div==0||ppq==0||bpm==0||timeMs==0) return 0;
        // The product is formed in long arithmetic before widening to double, so a very large
        // input can overflow before the division.
        double product=timeMs*bpm*ppq;
        // Example: 1000 ms at bpm 120, ppq 480, div 96 gives 57600000 / 1440000 = 40 ticks; the
        // cast truncates toward zero.
        return (long) (product/(15000.*div));
    }
    /**
     * 将tick时间转换为毫秒
     * @param ticks         tick时间
     * @param bpm           乐曲的节奏
     * @param ppq           乐曲的分辨率
     * @param div           计算所用的换算参数
     * @return              转换后的毫秒时间
     */
    public static long ticksToMs(long ticks,long bpm,long ppq,long div){
        // Zero ticks, ppq or bpm return 0, so bpm*ppq is never zero below; a zero div is not
        // checked but makes the result 0.
        if(ticks==0||ppq==0||bpm==0||ticks==0) return 0;
        // The inverse of msToTicks: 40 ticks at bpm 120, ppq 480, div 96 give 40*96*15000/57600 =
        // 1000 ms.
        return (long) (ticks*div*15000./(bpm*ppq));
    }

    /**
     * 将MPP转换为BPM
     * @param mpp   三字节的MPP值
     * @param ppq   PPQ值
     * @return      计算得到的BPM
     */
    public static long mppToBpm(int [] mpp,long ppq){
        // Returns 0 for a null array; the array must hold at least three elements.
        if(mpp==null||ppq==0) return 0;
        // Packs three bytes big-endian, so each element must lie in 0..255 or its upper bits spill
        // into the neighbouring byte.
        long mpp_value=mpp[0]<<16|mpp[1]<<8|mpp[2];
        // Adding 0.5 before the cast rounds to the nearest whole BPM; a zero mpp value divides to
        // infinity instead of throwing.
        return (long) ((60000000L/(double)mpp_value*(ppq/4.d))+0.5);
    }

    /**
     * 将BPM转换为MPP
     * @param bpm   BPM值
     * @param ppq   PPQ值
     * @return      计算得到的MPP
     */
    public static int[] bpmToMpp(long bpm,long ppq){
        // Returns null rather than an array when bpm or ppq is zero, so callers must check.
        if(bpm==0||ppq==0) return null;
        int[] mpp=new int[3];
        // Example: ppq 480, bpm 120 gives 480*60000000/4/120 = 60000000, which is above 24 bits,
        // so the masks below drop its top bits.
        long mpp_value=(long)(ppq*60000000.d/4.d/bpm);
        // Bytes are stored big-endian in the order mppToBpm reads them back.
        mpp[2]=(int) (mpp_value&0xFF);
        mpp[1]=(int) ((mpp_value>>8)&0xFF);
        mpp[0]=(int) ((mpp_value>>16)&0xFF);
        return mpp;
    }
}
