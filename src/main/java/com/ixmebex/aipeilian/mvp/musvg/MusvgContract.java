/*
 * Declares an empty view and presenter pair for the score display screen.
 */
package com.ixmebex.aipeilian.mvp.musvg;

import com.ixmebex.aipeilian.mvp.BaseMvp;

/**
 * 乐谱展示类
 */
public interface MusvgContract {

    interface View extends BaseMvp.View{

    }

    interface Presenter extends BaseMvp.Presenter<View>{

    }
}
