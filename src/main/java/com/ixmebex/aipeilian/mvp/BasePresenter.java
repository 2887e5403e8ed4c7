/*
 * The held view is replaced by each attachView call. isViewBind lets code that may run after
 * detachView check before calling getView.
 */
package com.ixmebex.aipeilian.mvp;

/* Presenter 基类：持有绑定的 View，解绑后 getView() 抛出异常 */
public class BasePresenter<V extends BaseMvp.View> implements BaseMvp.Presenter<V> {

    private V view;

    @Override
    public V getView() {
        if (view == null) {
            throw new IllegalStateException("view not attached");
        }
        return view;
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public boolean isViewBind() {
        return view != null;
    }
}
