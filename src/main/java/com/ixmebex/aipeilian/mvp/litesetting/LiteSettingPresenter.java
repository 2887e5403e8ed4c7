/*
 * Presenter for LiteSettingContract, with no behavior beyond BasePresenter's.
 */
package com.ixmebex.aipeilian.mvp.litesetting;

import com.ixmebex.aipeilian.mvp.BasePresenter;

public class LiteSettingPresenter extends BasePresenter<LiteSettingContract.View> implements LiteSettingContract.Presenter {

}
