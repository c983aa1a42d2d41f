package cn.synenia.jkf.setting;

import app.attrs.ColorIds;
import app.attrs.LayoutIds;
import app.attrs.ViewIds;
import app.utils.AppUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class CopyrightActivity extends AppCompatActivity {

    private WebView webView;

    private void findWebView(View rootView) {
        webView = rootView.findViewById(ViewIds.webView);
    }

    // 0: server agreement, 1: privacy policy
    private void loadAgreement(int type) {
        // Any type other than 0 or 1 leaves assetPath null, so nothing is loaded and the WebView
        // stays empty.
        String assetPath = null;
        switch (type) {
            case 0:
                assetPath = "server_agreement.html";
                break;
            case 1:
                assetPath = "privacy_policy.html";
                break;
        }
        if (assetPath != null) {
            webView.loadUrl("file:///android_asset/" + assetPath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityCopyright);
        View rootView = getWindow().getDecorView();
        // findWebView must run before loadAgreement, which dereferences webView.
        findWebView(rootView);

        AppUtils.setTransparentStatusBar(this, ColorIds.statusBar);
        Intent intent =getIntent();
        if (intent != null){
            // A missing extra yields -1, which loadAgreement ignores.
            int type = intent.getIntExtra("intent_copyright_type", -1);
            loadAgreement(type);
        }
    }

}
