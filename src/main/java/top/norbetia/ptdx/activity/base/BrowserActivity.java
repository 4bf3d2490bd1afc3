/*
 * Opens one address in an embedded WebView with JavaScript and DOM storage turned on, and keeps
 * the toolbar text in step with the page title. initView binds the views, initData checks the
 * address and starts loading, and initEven attaches the title listener. Back presses move through
 * the page history before they leave the screen.
 */
package top.norbetia.ptdx.activity.base;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import top.norbetia.ptdx.R;
import top.norbetia.ptdx.base.ActivityManager;
import top.norbetia.ptdx.base.BaseActivity;
import top.norbetia.ptdx.help.ToastHelp;

/**
 * Shows the page of the "url" extra. The title is the url until the page reports its own title.
 */
public class BrowserActivity extends BaseActivity {

    private Toolbar mainToolbar;
    private AppCompatTextView toolbarTextView;
    private WebView mainWebView;

    @Override
    public void initView() {
        setContentView(R.layout.activity_browser);
        mainToolbar = findViewById(R.id.mainToolbar);
        toolbarTextView = findViewById(R.id.toolbarTextView);
        mainWebView = findViewById(R.id.mainWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initData() {
        String url = getIntent().getStringExtra("url");
        // With no address there is nothing to load, so the screen closes right after the error
        // toast and the rest of setup is skipped.
        if (TextUtils.isEmpty(url)) {
            ToastHelp.get().showDataError();
            ActivityManager.get().finish(getActivity());
            return;
        }
        setToolbar(mainToolbar, url);
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen rather than in another browser.
        mainWebView.setWebViewClient(new WebViewClient());
        mainWebView.loadUrl(url);
    }

    @Override
    public void initEven() {
        mainWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored, so the text already in the toolbar stays until the
                // page reports a real title.
                if (!TextUtils.isEmpty(title)) {
                    toolbarTextView.setText(title);
                }
            }
        });
    }

    @Override
    public void onReturn() {
        // Back walks the page history first and closes the screen at its start.
        if (mainWebView.canGoBack()) {
            mainWebView.goBack();
            return;
        }
        super.onReturn();
    }

    @Override
    public void onDestroy() {
        // Releases the WebView before the base class finishes destroying the activity; the view is
        // not used after this.
        mainWebView.destroy();
        super.onDestroy();
    }

}
