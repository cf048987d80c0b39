package com.zalmevel.eoffice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmevel.eoffice.qysukey.QysH5Ukey_JSFunction;
import com.zalmevel.eoffice.util.StringUtil;

import org.json.JSONObject;

/**
 * Hosts the app's web page. On a first start it shows the privacy notice over the page until the
 * person agrees.
 */
public class MainActivity extends BaseActivity {

    /** True while the privacy notice shows; BaseActivity then hands the back key to onbackpress. */
    public boolean showYinsi;
    private WebView webView;
    private View privacyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A link to a file in the page (an attachment) opens the download screen.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                startActivity(new Intent(MainActivity.this, DownLoadActivity.class).putExtra("downLoadUrl", url)
                        .putExtra("name", URLUtil.guessFileName(url, contentDisposition, mimetype)));
            }
        });
        QysH5Ukey_JSFunction.getInstance().registJSFunction(this, webView);
        if (StringUtil.isNotEmpty(Constants.serverAdd)) {
            webView.loadUrl(Constants.serverAdd);
        }

        privacyLayout = findViewById(R.id.privacy_layout);
        final SPUtil spUtil = SPUtil.getInstance(this);
        if (!spUtil.getPrivacyAlertDialogHasShow()) {
            showYinsi = true;
            privacyLayout.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.privacy_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spUtil.savePrivacyAlertDialogHasShow(true);
                showYinsi = false;
                privacyLayout.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.privacy_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onbackpress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        QysH5Ukey_JSFunction.getInstance().unRegistJSFunction();
        super.onDestroy();
    }

    /**
     * Back while the privacy notice shows: the person has not agreed, so the app closes.
     */
    public void onbackpress() {
        finish();
    }

    /**
     * The string under key, or "" when the object does not hold it.
     */
    public static String getDataFromJson(JSONObject json, String key) {
        if (json == null) {
            return "";
        }
        return json.optString(key, "");
    }
}
