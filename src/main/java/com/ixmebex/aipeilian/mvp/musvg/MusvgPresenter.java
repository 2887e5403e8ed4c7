/*
 * Presenter for MusvgContract, with no behavior beyond BasePresenter's.
 */
package com.ixmebex.aipeilian.mvp.musvg;

import com.ixmebex.aipeilian.mvp.BasePresenter;

public class MusvgPresenter extends BasePresenter<MusvgContract.View> implements MusvgContract.Presenter {
}
