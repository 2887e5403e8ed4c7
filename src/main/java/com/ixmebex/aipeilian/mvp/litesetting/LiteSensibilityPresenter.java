/*
 * Implements the sensitivity presenter by forwarding each call to the shared MidiDevice instance;
 * it keeps no state and never calls the view.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BasePresenter;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;

public class LiteSensibilityPresenter extends BasePresenter<LiteSensibilityContract.View> implements LiteSensibilityContract.Presenter {
    private static final String TAG = LiteSensibilityPresenter.class.getSimpleName();

    @Override
    public void setSensibilityHigh() {
        MidiDevice.getInstance().setSensibilityMode(Constants.SensibilityMode.HIGH);
    }

    @Override
    public void setSensibilityNormal() {
        // The normal setting maps to the device's STANDARD mode, while high and low map to HIGH
        // and LOW.
        MidiDevice.getInstance().setSensibilityMode(Constants.SensibilityMode.STANDARD);
    }

    @Override
    public void setSensibilityLow() {
        MidiDevice.getInstance().setSensibilityMode(Constants.SensibilityMode.LOW);
    }

    /**
     * Only issues the device query and returns nothing; the mode is read separately through
     * getSensibilityMode, which returns whatever MidiDevice holds at that moment.
     */
    @Override
    public void querySensibilityMode() {
        MidiDevice.getInstance().querySensibilityMode();
    }

    @Override
    public int getSensibilityMode() {
        return MidiDevice.getInstance().getSensibilityMode();
    }
}
