/*
 * Settings container that opens on the sensitivity page. A ToAdjustPage event swaps in the
 * calibration page and pushes that swap on the back stack, so OnBack or the system back key
 * returns to sensitivity. The KEY_TO_ADJUST extra opens straight on calibration, with sensitivity
 * still underneath on the stack.
 */
package com.ixmebex.aipeilian.ui.litesetting;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSettingContract;
import com.ixmebex.aipeilian.mvp.litesetting.LiteSettingPresenter;
import com.ixmebex.aipeilian.ui.litesetting.event.OnBack;
import com.ixmebex.aipeilian.ui.litesetting.event.ToAdjustPage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/* 钢琴设置页面：灵敏度页，可进入校准页 */
public class LiteSettingActivity extends AppCompatActivity implements LiteSettingContract.View {
    /**
     * Boolean intent extra; true opens the calibration page on top of sensitivity at launch.
     */
    public static final String KEY_TO_ADJUST = "key_to_adjust";

    private LiteSettingContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lite_setting);
        presenter = new LiteSettingPresenter();
        bindMVP();
        EventBus.getDefault().register(this);
        // Skipped on recreation, so the restored fragments and back stack are kept instead of
        // being added again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_content, new LiteSensibilityFragment())
                    .commit();
            if (getIntent().getBooleanExtra(KEY_TO_ADJUST, false)) {
                // Called directly rather than through EventBus, so both transactions are queued in
                // order: sensitivity first, then calibration on the back stack.
                onToAdjustPage(new ToAdjustPage());
            }
        }
    }

    @Override
    public void bindMVP() {
        presenter.attachView(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        presenter.detachView();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToAdjustPage(ToAdjustPage event) {
        // addToBackStack lets a pop undo this replace and bring back the sensitivity page.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, new LiteAdjustFragment())
                .addToBackStack(null)
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBack(OnBack event) {
        // Pops the calibration page; with an empty back stack nothing happens.
        getSupportFragmentManager().popBackStack();
    }
}
