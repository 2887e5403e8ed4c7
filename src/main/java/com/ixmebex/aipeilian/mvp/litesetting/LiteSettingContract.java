/*
 * Declares an empty view and presenter pair that adds nothing to the base MVP types.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BaseMvp;

/**
 * 轻工模型设置主界面类
 */
public interface LiteSettingContract {

    interface View extends BaseMvp.View{

    }

    interface Presenter extends BaseMvp.Presenter<View>{

    }
}
