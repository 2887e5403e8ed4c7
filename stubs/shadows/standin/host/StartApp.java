// Stand-in for an Android phone (the host): starts the app as the launcher would, under Robolectric,
// with the piano stand-in plugged in over USB, and reports what the app shows. Run by start.sh; its
// name keeps it out of the test suite. The screen is saved as target/start.png.
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.ui.MainActivity;
import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import standin.piano.Piano;
import standin.piano.UsbPiano;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("[start] current activity: " + App.getAppLifeCycle().getCurrentActivity());
        com.tencent.smtt.sdk.WebView page = activity.findViewById(com.ixmebex.aipeilian.R.id.lab_webview);
        System.out.println("[start] score page loads: " + shadowOf((WebView) page.getView()).getLastLoadedUrl());

        Piano piano = new Piano(Constants.DeviceClass.TOK);
        UsbPiano.plugIn(activity, piano);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] piano plugged in, connect state " + MidiDevice.getInstance().getConnectState()
                + ", toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen saved: target/start.png");
    }
}
