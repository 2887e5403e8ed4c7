/*
 * Calibration screen built on BaseFragment: button clicks call the presenter and switch between a
 * spinner view and a state view. The state view shows presenter.getAdjustState() each time
 * showRunning runs, so it reflects the value at that moment. After a reset the redraw is delayed
 * so the piano's reply can arrive first. A MidiDeviceEvent.AdjustFinished event ends the running
 * display, and the back button posts OnBack for the hosting activity.
 */
package com.ixmebex.aipeilian.ui.litesetting;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.MidiDeviceEvent;
import com.ixmebex.aipeilian.mvp.BaseFragment;
import com.ixmebex.aipeilian.mvp.litesetting.LiteAdjustContract;
import com.ixmebex.aipeilian.mvp.litesetting.LiteAdjustPresenter;
import com.ixmebex.aipeilian.ui.litesetting.event.OnBack;
import com.ixmebex.aipeilian.ui.litesetting.widget.LiteAdjustRunningView;
import com.ixmebex.aipeilian.ui.litesetting.widget.LiteAdjustStateView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* 校准页：显示是否已校准，开始/取消/重置校准，校准中显示转圈 */
public class LiteAdjustFragment extends BaseFragment<LiteAdjustContract.Presenter> implements LiteAdjustContract.View {

    // 重置后，等钢琴回复再显示校准状态
    private static final int ANSWER_WAIT_TIME = 500; // ms

    private LiteAdjustStateView stateView;
    private LiteAdjustRunningView runningView;

    /**
     * Created with the looper of the thread that builds the fragment, normally the main one, so
     * delayed redraws run there.
     */
    private final Handler handler = new Handler();
    /**
     * One instance, so onDestroyView can remove exactly what was posted.
     */
    private final Runnable showStateRunnable = () -> showRunning(false);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_lite_adjust;
    }

    @Override
    protected LiteAdjustContract.Presenter getPresenterImpl() {
        return new LiteAdjustPresenter();
    }

    @Override
    protected void initViews() {
        // Registered from initViews and unregistered in onDestroyView, so events are received only
        // while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stateView = view.findViewById(R.id.adjust_state_view);
        runningView = view.findViewById(R.id.adjust_running_view);
        view.findViewById(R.id.btn_start).setOnClickListener(v -> {
            presenter.startAdjust();
            // The spinner appears at once without waiting for a reply and stays until cancel or an
            // AdjustFinished event.
            showRunning(true);
        });
        view.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            presenter.cancelAdjust();
            showRunning(false);
        });
        view.findViewById(R.id.btn_reset).setOnClickListener(v -> {
            presenter.resetAdjust();
            // Only reset waits. Each click posts its own redraw, and onDestroyView removes any
            // still pending.
            handler.postDelayed(showStateRunnable, ANSWER_WAIT_TIME);
        });
        view.findViewById(R.id.btn_back).setOnClickListener(v -> EventBus.getDefault().post(new OnBack()));
        // Initial display: not running, with the state read from the presenter now.
        showRunning(false);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending redraw so it cannot touch the views of a destroyed layout.
        handler.removeCallbacks(showStateRunnable);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustFinished(MidiDeviceEvent.AdjustFinished event) {
        showRunning(false);
    }

    private void showRunning(boolean running) {
        runningView.setVisibility(running ? View.VISIBLE : View.GONE);
        stateView.setVisibility(running ? View.GONE : View.VISIBLE);
        // The state is refreshed in both modes, even while it is hidden behind the spinner.
        stateView.setAdjusted(presenter.getAdjustState());
    }
}
