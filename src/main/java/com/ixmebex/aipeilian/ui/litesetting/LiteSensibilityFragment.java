/*
 * Sensitivity screen: each of the three buttons asks the presenter to set its mode. The selection
 * is redrawn from presenter.getSensibilityMode() 500 ms later, once the piano has had time to
 * answer. On creation the screen queries the mode and draws the current value at once, then
 * redraws after the delay. The selection shown is always read back from the presenter, never taken
 * from the clicked button.
 */
package com.ixmebex.aipeilian.ui.litesetting;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.mvp.BaseFragment;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSensibilityContract;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSensibilityPresenter;
import com.ixmebex.aipeilian.ui.litesetting.event.ToAdjustPage;
import com.ixmebex.aipeilian.ui.litesetting.widget.SensibilityButton;
import com.soltevo.midicore.Constants;

import org.greenrobot.eventbus.EventBus;

/* 灵敏度页：高/标准/低三个按钮，选中钢琴当前的模式 */
public class LiteSensibilityFragment extends BaseFragment<LiteSensibilityContract.Presenter> implements LiteSensibilityContract.View {

    // 发出设置/查询后，等钢琴回复再显示它的模式
    private static final int ANSWER_WAIT_TIME = 500; // ms

    private SensibilityButton sbHigh;
    private SensibilityButton sbNormal;
    private SensibilityButton sbLow;

    /**
     * Uses the looper of the creating thread, normally main, so redraws run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One instance, so removeCallbacks cancels the same redraw that was posted.
     */
    private final Runnable showSensibilityModeRunnable = this::showSensibilityMode;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_lite_sensibility;
    }

    @Override
    protected LiteSensibilityContract.Presenter getPresenterImpl() {
        return new LiteSensibilityPresenter();
    }

    @Override
    protected void initViews() {
        // Runs from BaseFragment.onCreateView before onViewCreated finds the buttons, so only the
        // delayed redraw is posted here; by the time it runs the buttons are set.
        presenter.querySensibilityMode();
        showSensibilityModeLater();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sbHigh = view.findViewById(R.id.sb_high);
        sbNormal = view.findViewById(R.id.sb_normal);
        sbLow = view.findViewById(R.id.sb_low);
        // Every click sends the request and then pushes the redraw back to 500 ms from now.
        sbHigh.setOnClickListener(v -> {
            presenter.setSensibilityHigh();
            showSensibilityModeLater();
        });
        sbNormal.setOnClickListener(v -> {
            presenter.setSensibilityNormal();
            showSensibilityModeLater();
        });
        sbLow.setOnClickListener(v -> {
            presenter.setSensibilityLow();
            showSensibilityModeLater();
        });
        // Posts ToAdjustPage; LiteSettingActivity answers by swapping in the calibration page.
        view.findViewById(R.id.btn_to_adjust).setOnClickListener(v -> EventBus.getDefault().post(new ToAdjustPage()));
        // Immediate draw of whatever mode the presenter holds now; the delayed redraw after the
        // query replaces it.
        showSensibilityMode();
    }

    @Override
    public void onDestroyView() {
        // Removes a pending redraw so it cannot run against a destroyed layout.
        handler.removeCallbacks(showSensibilityModeRunnable);
        super.onDestroyView();
    }

    private void showSensibilityModeLater() {
        // Removing first keeps at most one redraw pending: three clicks within 500 ms give a
        // single redraw 500 ms after the last click.
        handler.removeCallbacks(showSensibilityModeRunnable);
        handler.postDelayed(showSensibilityModeRunnable, ANSWER_WAIT_TIME);
    }

    private void showSensibilityMode() {
        // A mode matching none of the three values, for example before any answer, leaves all
        // three buttons unselected.
        int mode = presenter.getSensibilityMode();
        sbHigh.setSelected(mode == Constants.SensibilityMode.HIGH.value);
        sbNormal.setSelected(mode == Constants.SensibilityMode.STANDARD.value);
        sbLow.setSelected(mode == Constants.SensibilityMode.LOW.value);
    }
}
