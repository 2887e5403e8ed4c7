package com.ixmebex.aipeilian.ui.litesetting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.mvp.BaseFragment;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSensibilityContract;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSensibilityPresenter;
import com.ixmebex.aipeilian.ui.litesetting.event.ToAdjustPage;
import com.ixmebex.aipeilian.ui.litesetting.widget.SensibilityButton;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;

import org.greenrobot.eventbus.EventBus;

/* 灵敏度页：高/标准/低三个按钮，选中钢琴当前的模式 */
public class LiteSensibilityFragment extends BaseFragment<LiteSensibilityContract.Presenter> implements LiteSensibilityContract.View {

    private SensibilityButton sbHigh;
    private SensibilityButton sbNormal;
    private SensibilityButton sbLow;

    // 钢琴回复后刷新选中的模式
    private final MidiEventListener midiEventListener = (event, params) -> App.runOnUiThread(this::showSensibilityMode);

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
        MidiDevice.getInstance().addMidiEventListener(midiEventListener);
        presenter.querySensibilityMode();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sbHigh = view.findViewById(R.id.sb_high);
        sbNormal = view.findViewById(R.id.sb_normal);
        sbLow = view.findViewById(R.id.sb_low);
        sbHigh.setOnClickListener(v -> presenter.setSensibilityHigh());
        sbNormal.setOnClickListener(v -> presenter.setSensibilityNormal());
        sbLow.setOnClickListener(v -> presenter.setSensibilityLow());
        view.findViewById(R.id.btn_to_adjust).setOnClickListener(v -> EventBus.getDefault().post(new ToAdjustPage()));
        showSensibilityMode();
    }

    @Override
    public void onDestroyView() {
        MidiDevice.getInstance().removeMidiEventListener(midiEventListener);
        super.onDestroyView();
    }

    private void showSensibilityMode() {
        if (!presenter.isViewBind()) {
            return;
        }
        int mode = presenter.getSensibilityMode();
        sbHigh.setSelected(mode == Constants.SensibilityMode.HIGH.value);
        sbNormal.setSelected(mode == Constants.SensibilityMode.STANDARD.value);
        sbLow.setSelected(mode == Constants.SensibilityMode.LOW.value);
    }
}
