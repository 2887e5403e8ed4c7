/*
 * Gives every MVP fragment the same view setup. onCreateView inflates the subclass layout, binds
 * ButterKnife views, creates the presenter and attaches this view to it before initViews runs, so
 * initViews can already use the presenter. onDestroyView detaches the presenter first and then
 * unbinds the views.
 */
package com.ixmebex.aipeilian.mvp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/* Fragment 基类：加载布局、绑定控件、创建并绑定 Presenter */
public abstract class BaseFragment<P extends BaseMvp.Presenter> extends Fragment implements BaseMvp.View {

    protected P presenter;
    private Unbinder unbinder;

    protected abstract int getLayoutResId();

    protected abstract P getPresenterImpl();

    protected abstract void initViews();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        presenter = getPresenterImpl();
        bindMVP();
        initViews();
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindMVP() {
        // getPresenterImpl may return null; no presenter is attached then, and onDestroyView skips
        // the detach.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        // unbinder is set in onCreateView, which runs before this.
        unbinder.unbind();
        super.onDestroyView();
    }
}
