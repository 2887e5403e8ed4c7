/*
 * Implements the adjustment presenter as a stateless pass-through: each method forwards straight
 * to the shared MidiDevice instance. The adjustment state lives in that device object rather than
 * here, and the view is never called.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BasePresenter;
import com.soltevo.midicore.MidiDevice;

public class LiteAdjustPresenter extends BasePresenter<LiteAdjustContract.View> implements LiteAdjustContract.Presenter {
    private static final String TAG = LiteAdjustPresenter.class.getSimpleName();

    @Override
    public void startAdjust() {
        MidiDevice.getInstance().startAdjustLite();
    }

    @Override
    public void cancelAdjust() {
        MidiDevice.getInstance().cancelAdjustLite();
    }

    @Override
    public void resetAdjust() {
        MidiDevice.getInstance().resetAdjustState();
    }

    @Override
    public boolean getAdjustState() {
        return MidiDevice.getInstance().getAdjustState();
    }
}
