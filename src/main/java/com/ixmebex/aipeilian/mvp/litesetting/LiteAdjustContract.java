/*
 * Defines the MVP pair for the lite keyboard adjustment screen: the view adds nothing to the base
 * view, while the presenter starts, cancels and resets adjustment and reports its state.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BaseMvp;

/**
 * 钢琴调教
 */
public interface LiteAdjustContract {

    interface View extends BaseMvp.View{

    }

    interface Presenter extends BaseMvp.Presenter<View>{

        /**
         * 开始调效
         */
        void startAdjust();

        /**
         *取消调教，即表键盘放开
         */
        void cancelAdjust();

        /**
         * 重新调教，即按键全部都在中间位置
         */
        void resetAdjust();

        /**
         * 获取当前调教状态
         */
        boolean getAdjustState();
    }
}
