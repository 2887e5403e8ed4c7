package com.ixmebex.aipeilian.mvp;

public interface BaseMvp {
    /* MVP 的 View 接口根接口，提供 bindMVP 抽象方法 */
    interface View {
        void bindMVP();
    }

    /* MVP 的 Presenter 接口根接口，提供基本的获取/绑定/解绑View的 抽象方法 */
    interface Presenter<V extends View> {

        // 获取绑定的 View
        V getView();

        // 绑定 View
        void attachView(V view);

        // 解绑 View
        void detachView();

        // View 是否和 Presenter 绑定
        boolean isViewBind();
    }
}
