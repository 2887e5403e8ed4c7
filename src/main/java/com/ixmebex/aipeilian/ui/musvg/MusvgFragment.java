/*
 * Shows a web page from the entry URL given to newInstance and connects it to a MIDI manager and a
 * score manager. initViews builds both managers, hooks up the WebView clients, turns on JavaScript
 * and storage, registers both managers' JavaScript interfaces, and then loads the URL. Each time a
 * page title arrives, the managers inject their scripts. Script calls from the score manager go
 * through evaluateJavascript, which moves to the UI thread and skips the call once the WebView is
 * gone. onDestroyView stops the MIDI manager, releases the score manager and destroys the WebView,
 * and a "back" command from the page is posted on EventBus as WebEvent.Back.
 */
package com.ixmebex.aipeilian.ui.musvg;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.ixmebex.aipeilian.R;
import com.ixmebex.aipeilian.app.App;
import com.ixmebex.aipeilian.mvp.BaseFragment;
import com.ixmebex.aipeilian.mvp.musvg.MusvgContract;
import com.ixmebex.aipeilian.mvp.musvg.MusvgPresenter;
import com.ixmebex.aipeilian.utils.TrackUtils;
import com.soltevo.webmidi.midi.WebMidiEventListener;
import com.soltevo.webmidi.midi.WebMidiManager;
import com.soltevo.webmidi.score.WebScoreManager;
import com.soltevo.webmidi.score.interfaces.Callback;
import com.soltevo.webmidi.score.interfaces.JsCallback;
import com.soltevo.webmidi.score.interfaces.meta.BoardMeta;
import com.soltevo.webmidi.score.interfaces.meta.DeviceMeta;
import com.soltevo.webmidi.score.interfaces.meta.EraserMeta;
import com.soltevo.webmidi.score.interfaces.meta.ErrorMeta;
import com.soltevo.webmidi.score.interfaces.meta.ResultMeta;
import com.soltevo.webmidi.score.interfaces.meta.TrackMeta;
import com.soltevo.webmidi.score.interfaces.meta.VideoMeta;

import org.greenrobot.eventbus.EventBus;

public class MusvgFragment extends BaseFragment<MusvgContract.Presenter> implements MusvgContract.View, WebMidiEventListener {

    private static final String TAG = "MusvgFragment";
    private static final String ENTRY_URL_KEY = "entry_url";

    private WebMidiManager webMidiManager;
    private WebScoreManager webScoreManager;

    @BindView(R.id.lab_container)
    FrameLayout labContainer;
    @BindView(R.id.lab_webview)
    WebView webview;

    /**
     * Set in onCreate, which runs before the view exists, so it is ready when initWebView compares
     * origins and loads the page.
     */
    private String entryUrl;

    /**
     * The URL travels in the arguments Bundle, so it is still there when the fragment is recreated
     * from saved state.
     */
    public static MusvgFragment newInstance(String entryUrl) {
        Bundle args = new Bundle();
        MusvgFragment fragment = new MusvgFragment();
        args.putString(ENTRY_URL_KEY, entryUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initViews() {
        initWebView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; otherwise getArguments() returns null
        // at this point.
        entryUrl = getArguments().getString(ENTRY_URL_KEY);
        // The flag goes on the host activity's window, so it affects the whole screen, not only
        // this fragment's view.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        // Teardown runs before super.onDestroyView, while the WebView field is still bound: the
        // MIDI manager stops, then the score manager is released, then the WebView is destroyed.
        if (webMidiManager != null) {
            webMidiManager.stop();
        }
        if (webScoreManager != null){
            webScoreManager.release();
        }
        if (webview != null) {
            webview.destroy();
            // Setting the field to null makes UI-thread lambdas that are still queued skip their
            // scripts instead of touching a destroyed view.
            webview = null;
        }
        super.onDestroyView();
    }

    @Override
    protected MusvgContract.Presenter getPresenterImpl() {
        return new MusvgPresenter();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.layout_musvg;
    }

    /**
     * 在UI线程执行JS，不关心返回结果。
     *
     * @param script JS
     */
    @Override
    public void evaluateJavascript(String script) {
        if (script != null) {
            App.runOnUiThread(() -> {
                // If the view is already gone, the script is not run, but it is still passed to
                // the tracking helper.
                if (webview == null) {
                    SensorsDataAutoTrackHelper.trackTabHost(script);
                    return;
                }
                webview.evaluateJavascript(script, null);
                SensorsDataAutoTrackHelper.trackTabHost(script);
            });
        }
    }

    /**
     * 在UI线程执行JS。
     *
     * @param script   JS
     * @param callback 回调并返回JS运行结果
     */
    private void evaluateJavascript(String script, @Nullable Callback<String> callback) {
        if (script != null) {
            App.runOnUiThread(() -> {
                if (webview == null) return;
                // A null callback stays null, so no result is delivered. Otherwise the result
                // string goes to callback.accept.
                webview.evaluateJavascript(script, callback == null ? null : callback::accept);
            });
        }
    }

    private void initWebView() {
        webMidiManager = new WebMidiManager(App.context());
        webMidiManager.start(this);

        // The manager sends its scripts through this fragment's evaluateJavascript, so they run on
        // the UI thread and are dropped after destruction. Of the page callbacks, only onTrack and
        // onSync do more than log.
        webScoreManager = new WebScoreManager(this::evaluateJavascript, new JsCallback() {
            @Override
            public void onError(ErrorMeta meta) {
                Log.d(TAG, "onError: " + meta);
            }

            @Override
            public void onLoadScore(String meiUri) {
                Log.d(TAG, "onLoadScore: " + meiUri);
            }

            @Override
            public void onNewRecord(ResultMeta resultMeta) {
                Log.d(TAG, "onNewRecord: " + resultMeta);
            }

            @Override
            public void onCursorPosition(int position) {
                Log.d(TAG, "onCursorPosition: " + position);
            }

            @Override
            public void onDeviceChange(DeviceMeta meta) {
                Log.d(TAG, "onDeviceChange: " + meta);
            }

            @Override
            public void onLoadGraffiti() {
                Log.d(TAG, "onLoadGraffiti: ");
            }

            @Override
            public void onDocumentLoad() {
                Log.d(TAG, "onDocumentLoad: ");
            }

            @Override
            public void onPlayVideo(VideoMeta videoMeta) {
                Log.d(TAG, "onPlayVideo: " + videoMeta);
            }

            @Override
            public void onTrack(TrackMeta eventMeta) {
                // The event name and JSON data are passed to TrackUtils unchanged.
                TrackUtils.track(eventMeta.eventName, eventMeta.jsonData);
            }

            @Override
            public void onEraser(EraserMeta meta) {
                Log.d(TAG, "onEraser: " + meta);
            }

            @Override
            public void onShowBoard(BoardMeta meta) {
                Log.d(TAG, "onShowBoard: " + meta);
            }

            @Override
            public boolean onSync(String json) {
                Log.d(TAG, "onSync: " + json);
                // Every sync request gets false; the JSON is only logged.
                return false;
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.w(TAG, "shouldOverrideUrlLoading: " + url);

                // URLs with this prefix are commands, not pages. For example, "xyz:back" gives cmd
                // "back", which posts WebEvent.Back, and other commands are ignored. In both
                // cases, returning true keeps the WebView from navigating.
                if (url.startsWith("xyz:")) {
                    String cmd = url.substring(4);
                    switch (cmd){
                        case "back":
                            EventBus.getDefault().post(new WebEvent.Back());
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                // Only pages of the entry URL's own origin load here, with the bridges.
                Uri target = Uri.parse(url);
                Uri entry = Uri.parse(entryUrl);
                // Authority includes host and port. A target with the entry's scheme and authority
                // but another path returns false and loads here. Another scheme, host or port
                // returns true, and the WebView does not load it.
                return !(TextUtils.equals(target.getScheme(), entry.getScheme())
                        && TextUtils.equals(target.getAuthority(), entry.getAuthority()));
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                Log.w(TAG, "onProgressChanged[" + progress);
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // Injection is tied to the title callback, so it runs again for each title the
                // WebView reports. It is the only place this class injects the scripts.
                webMidiManager.injectWebMidiJs();
                webScoreManager.injectWebScoreJs();
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(
                        "midiwebview console",
                        "[" + consoleMessage.messageLevel() + "] " + consoleMessage.message()
                                + "(" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")");
                // Returning the superclass result keeps the default console handling after
                // logging.
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // JavaScript must be on for the injected MIDI and score scripts and for the bridge
        // objects. The file and content flags widen what pages loaded from file URLs may read, and
        // DOM storage enables the page's local storage.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setDomStorageEnabled(true);

        // Both interfaces are registered before loadUrl, so the first page already sees them under
        // the names each manager supplies.
        webview.addJavascriptInterface(webMidiManager.createJavascriptInterface(),
                webMidiManager.getJavascriptInterfaceName());
        webview.addJavascriptInterface(webScoreManager.getJavascriptInterface(),
                webScoreManager.getJavascriptInterfaceName());

        Log.d(TAG, "entryUrl: " + entryUrl);
        webview.loadUrl(entryUrl);
    }
}
