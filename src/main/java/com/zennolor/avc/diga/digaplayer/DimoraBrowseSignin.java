/*
 * Opens a JavaScript-enabled WebView at the URL returned by HTTPAccessDimora's
 * getRegistUrlOnetimeKey, after marking the app as signed and logged in. Page starts are checked
 * against the same four fixed URLs as in DimoraBrowse. Each one clears the stored login and
 * returns the user to StartMenu, and the error URL shows an alert first while isCreate is true.
 * isCreate is set in onCreate and never cleared in this class, so while this activity lives, the
 * error URL takes the alert path.
 */
package com.zennolor.avc.diga.digaplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.privora.Android.DIGAremote.http.HTTPAccessDimora;

@SuppressLint("SetJavaScriptEnabled")
public class DimoraBrowseSignin extends Activity{
	private static final String URL_DEMORALOGOUT = "https://www.rec.zennolor.com/logout/";
	private static final String URL_DEMORARETIRE = "https://www.rec.zennolor.com/setting/account/withdrawal/completed/";
	private static final String URL_DEMORASENDPASS = "https://www.rec.zennolor.com/forgot-password/send-mail/";
	private static final String URL_DEMORAERROR = "https://www.rec.zennolor.com/err/";

	private SharedObjectsApp sharedObjs;
	/**
	 * Set true in onCreate. No lifecycle method here sets it back to false.
	 */
	private boolean isCreate = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isCreate = true;

		sharedObjs = (SharedObjectsApp)this.getApplication();
		// Both flags are set before the WebView loads, so they are true when the first page
		// starts.
		sharedObjs.setSignDoneBoolean(true);
		sharedObjs.setisLogin(true);
		
		
		HTTPAccessDimora httpAccessDimora = new HTTPAccessDimora();
		// Called synchronously inside onCreate. The result is the WebView's first URL.
		String onetimekey = httpAccessDimora.getRegistUrlOnetimeKey();
		
		
		setContentView(R.layout.dimora_browse);
		Button menu = (Button)findViewById(R.id.menu);
		WebView webView = (WebView)findViewById(R.id.webView1);
		
		sharedObjs = (SharedObjectsApp)this.getApplication();

		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
		});

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("DimoraBrowseSignin", "onPageStarted = "+url);

				if (	// 特定のPageが開いたら自動でログアウトする
						( url.equals(URL_DEMORALOGOUT) )			// ログアウト画面表示
						|| ( url.equals(URL_DEMORARETIRE) )			// ユーザー退会画面
						|| ( url.equals(URL_DEMORASENDPASS) )		// パスワードリマインダーメール送信完了画面
						|| ( url.equals(URL_DEMORAERROR) )			// エラー画面
				) {
					// ログイン情報を消去する
					sharedObjs.setisLogin(false);
					// Empty strings, not null, replace the stored ID and password.
					sharedObjs.setUserIDString("");
					sharedObjs.setUserPassString("");

					// エラー画面のときは初回起動に限りアラート表示後 start menu へ戻る
					if ( url.equals(URL_DEMORAERROR) ) {
						// 初回起動以外はスタートメニューへ戻るのみ
						if ( isCreate == false ) {
							Log.i("DimoraBrowseSignin", "cancel = "+url);
							Intent intent = new Intent(DimoraBrowseSignin.this, StartMenu.class);
							startActivity(intent);
							finish();
						}
						// 初回起動時はエラーメッセージと遷移先(StartMenu)を指定して遷移
						else {
							// The OK button, not the page load, moves the user to StartMenu.
							AlertDialog.Builder builder = new AlertDialog.Builder(DimoraBrowseSignin.this);
							builder.setMessage( getString(R.string.S100_CONNECTED_ERROR) );
							builder.setPositiveButton( getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(DimoraBrowseSignin.this, StartMenu.class);
									startActivity(intent);
									finish();
								}
							});
							builder.create().show();
						}
						// その他の画面のときはstart menu へ戻る
					}else{
						Intent intent = new Intent(DimoraBrowseSignin.this, StartMenu.class);
						startActivity(intent);
						finish();
					}
				}

			}
		});
		
		Log.i("DimoraBrowseSignin", "DimoraBrowseSignin : URL = "+onetimekey);
		// Loaded only after the WebViewClient is attached, so the start of the first page is
		// checked too.
		webView.loadUrl(onetimekey);
		
		
		// The menu button goes to StartMenu and finishes without clearing the login.
		menu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent(DimoraBrowseSignin.this,StartMenu.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
