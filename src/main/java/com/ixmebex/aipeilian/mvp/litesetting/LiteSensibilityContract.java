/*
 * Defines the MVP pair for choosing the keyboard's sensitivity mode. Three setters pick fixed
 * levels, one call asks the device for its mode, and one returns the current mode value.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BaseMvp;

/**
 * 设置敏感度模式
 */
public interface LiteSensibilityContract {

    interface View extends BaseMvp.View{

    }

    interface Presenter extends BaseMvp.Presenter<View>{

        void setSensibilityHigh();

        void setSensibilityNormal();

        void setSensibilityLow();

        /**
         * 查询敏感度
         */
        void querySensibilityMode();

        /**
         * 获取敏感度
         * @return 当前敏感度模式，见{@link com.soltevo.midicore.Constants.SensibilityMode}
         */
        int getSensibilityMode();
    }
}
