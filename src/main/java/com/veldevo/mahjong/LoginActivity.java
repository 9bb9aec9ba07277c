/*
 * An activity whose whole screen is one WebView, created in onCreate and destroyed in onDestroy.
 * The plain WebViewClient makes followed links load inside that view.
 */
package com.veldevo.mahjong;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * ログイン・会員登録ページ
 * Shows the page at GlobalShar.getURL() in a WebView; links open in the same view. BACK finishes
 * this activity and returns to the game.
 */
public class LoginActivity extends Activity {

	private WebView m_webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_webView = new WebView(this);
		m_webView.setWebViewClient(new WebViewClient());
		setContentView(m_webView);
		m_webView.loadUrl(GlobalShar.getURL());
	}

	@Override
	protected void onDestroy() {
		m_webView.destroy();
		super.onDestroy();
	}
}
