/*
 * Exercises the piano-settings screen with a Piano connected over USB. Plugging in either opens
 * LiteSettingActivity automatically or opens nothing, depending on the piano's state. The screen's
 * buttons send adjustment and sensibility commands, which the Piano records and sent() inspects.
 * connect stores the piano and its UsbPiano in fields that sent() and the tests read, so connect
 * has to run first. Every screen built by open is kept and destroyed in tearDown, and idle
 * advances the paused main looper by a given time so that delayed updates run.
 */
package com.ixmebex.aipeilian.ui.litesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixmebex.aipeilian.R;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.Constants.Command;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
public class LiteSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller created, including screens opened automatically on plug-in, so
     * tearDown can destroy all of them.
     */
    private final List<ActivityController<LiteSettingActivity>> screens = new ArrayList<>();
    private Piano piano;
    private UsbPiano usb;

    @After
    public void tearDown() {
        for (ActivityController<LiteSettingActivity> screen : screens) {
            screen.destroy();
        }
    }

    @Test
    public void unadjustedPianoOpensAdjustPageThatAdjustsItAndUnplugCloses() {
        // An adjustable piano that is not yet adjusted makes plugging in open the screen directly,
        // showing the not-adjusted state.
        LiteSettingActivity screen = connect(tok(true));
        TextView state = screen.findViewById(R.id.tv_adjust_state);
        assertEquals(app.getString(R.string.lite_setting_adjust_state_no), state.getText().toString());

        screen.findViewById(R.id.btn_start).performClick();
        idle(0);
        // Start sends START_ADJUST_LITE and shows the running view; only finishAdjust on the piano
        // hides that view and switches the state text to adjusted.
        assertTrue(sent(Command.START_ADJUST_LITE));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adjust_running_view).getVisibility());

        piano.finishAdjust();
        idle(0);
        assertEquals(View.GONE, screen.findViewById(R.id.adjust_running_view).getVisibility());
        assertEquals(app.getString(R.string.lite_setting_adjust_state_yes), state.getText().toString());

        // Pulling the USB piano out must finish the open screen.
        usb.unplug();
        idle(0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adjustedPianoOpensNothingAndAdjustPageShowsAdjusted() {
        Piano adjusted = tok(true);
        // Because the piano is adjusted before it connects, the QUERY_ADJUST_STATE sent on plug-in
        // reports it adjusted and no screen opens, so the test opens one by hand.
        adjusted.finishAdjust(); // adjusted before it connects
        assertNull(connect(adjusted));
        assertTrue(sent(Command.QUERY_ADJUST_STATE));

        LiteSettingActivity screen = open(new Intent(app, LiteSettingActivity.class)); // menu 钢琴设置
        screen.findViewById(R.id.btn_to_adjust).performClick(); // 键盘校准
        idle(0);
        TextView state = screen.findViewById(R.id.tv_adjust_state);
        assertEquals(app.getString(R.string.lite_setting_adjust_state_yes), state.getText().toString());
    }

    @Test
    public void sensibilityButtonsSetPianoAndShowItsMode() {
        // A piano built with adjustable set to false opens nothing on plug-in, yet sensibility can
        // still be set through a screen opened by hand.
        assertNull(connect(tok(false))); // validated, not adjustable: nothing opens
        piano.sensibility(Constants.SensibilityMode.HIGH.value);
        LiteSettingActivity screen = open(new Intent(app, LiteSettingActivity.class));
        // Waiting 500 ms gives the sensibility query and the piano's reply time to be processed
        // before the HIGH button's selection is checked.
        idle(500);
        assertTrue(sent(Command.QUERY_SENSIBILITY_MODE));
        assertTrue(screen.findViewById(R.id.sb_high).isSelected());

        // Each button's index equals the mode value the loop expects; for example, clicking
        // sb_normal at index 1 must leave the piano in mode 1 with only sb_normal selected.
        int[] buttons = {R.id.sb_low, R.id.sb_normal, R.id.sb_high}; // SensibilityMode LOW, STANDARD, HIGH
        for (int mode = 0; mode < buttons.length; mode++) {
            screen.findViewById(buttons[mode]).performClick();
            idle(500);
            assertEquals(mode, piano.getSensibilityMode());
            for (int button : buttons) {
                assertEquals(button == buttons[mode], screen.findViewById(button).isSelected());
            }
        }

        // Switching pages replaces the content: sb_high is gone on the adjust page, and going back
        // rebuilds the sensibility page with the piano's current mode, HIGH from the last click,
        // selected.
        screen.findViewById(R.id.btn_to_adjust).performClick(); // ToAdjustPage
        idle(0);
        assertNull(screen.findViewById(R.id.sb_high));
        screen.findViewById(R.id.btn_back).performClick(); // OnBack
        idle(0);
        assertNull(screen.findViewById(R.id.btn_start));
        assertTrue(screen.findViewById(R.id.sb_high).isSelected());
    }

    @Test
    public void cancelAndResetReachPiano() {
        LiteSettingActivity screen = connect(tok(true));
        screen.findViewById(R.id.btn_start).performClick();
        // Cancel is clicked right after start, without idling in between, and must still send
        // CANCEL_ADJUST_LITE and hide the running view.
        screen.findViewById(R.id.btn_cancel).performClick();
        idle(0);
        assertTrue(sent(Command.CANCEL_ADJUST_LITE));
        assertEquals(View.GONE, screen.findViewById(R.id.adjust_running_view).getVisibility());

        piano.finishAdjust();
        // Reset on an adjusted piano must clear its adjusted flag on the piano and change the text
        // back to not adjusted.
        screen.findViewById(R.id.btn_reset).performClick();
        idle(500);
        assertFalse(piano.isAdjusted());
        TextView state = screen.findViewById(R.id.tv_adjust_state);
        assertEquals(app.getString(R.string.lite_setting_adjust_state_no), state.getText().toString());
    }

    private static Piano tok(boolean adjustable) {
        return new Piano(Constants.DeviceClass.TOK).adjustable(adjustable);
    }

    /**
     * Plugs the piano in over USB and returns the screen that plugging in started, or null when no
     * activity was started.
     */
    private LiteSettingActivity connect(Piano piano) {
        this.piano = piano;
        usb = UsbPiano.plugIn(app, piano);
        idle(0);
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    private LiteSettingActivity open(Intent intent) {
        ActivityController<LiteSettingActivity> screen = Robolectric.buildActivity(LiteSettingActivity.class, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Matches a received message only if it has more than 7 bytes, with 0x7F at index 5 and the
     * command at index 6; a 7-byte message never matches, however its bytes read.
     */
    private boolean sent(int command) {
        for (byte[] message : piano.received()) {
            if (message.length > 7 && message[5] == 0x7F && message[6] == command) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due in that window;
     * 0 runs only tasks that are already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
