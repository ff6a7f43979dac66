/*
 * Shows a JavaScript-enabled WebView that starts at the URL returned by HTTPAccessDimora's
 * getLogintUrlOnetimeKey, after marking the app as logged in and signed. A WebViewClient checks
 * every page start against four fixed URLs. Each of them clears the stored login and sends the
 * user to StartMenu. For the error URL, the isCreate flag decides whether an alert appears first.
 * A freeview icon, shown for NZ or when the app enables it, opens FreeviewBrowse on top of this
 * screen.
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
import android.widget.ImageView;

import com.privora.Android.DIGAremote.http.HTTPAccessDimora;

@SuppressLint("SetJavaScriptEnabled")
public class DimoraBrowse extends Activity{

    /**
     * Compared with the stored country code to decide whether the freeview icon is shown.
     */
    private static final String CC_NZ = "NZ";
    /**
     * The four URLs are matched with exact equals on page start, so a URL that differs only by a
     * query string or a trailing slash does not match.
     */
    private static final String URL_DEMORALOGOUT = "https://www.rec.zennolor.com/logout/";
    private static final String URL_DEMORARETIRE = "https://www.rec.zennolor.com/setting/account/withdrawal/completed/";
    private static final String URL_DEMORASENDPASS = "https://www.rec.zennolor.com/forgot-password/send-mail/";
    private static final String URL_DEMORAERROR = "https://www.rec.zennolor.com/err/";
	
    private SharedObjectsApp sharedObjs;
	/**
	 * True from onCreate or onRestart until the next onPause. It chooses between the alert and the
	 * silent return when the error URL starts loading.
	 */
	private boolean isCreate = false;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isCreate = true;
		
		sharedObjs = (SharedObjectsApp)this.getApplication();
		// Both flags are set before the WebView loads anything, so they are already true when the
		// first page starts.
		sharedObjs.setisLogin(true);
		sharedObjs.setSignDoneBoolean(true);

		HTTPAccessDimora httpAccessDimora = new HTTPAccessDimora();
		// Called synchronously inside onCreate. The returned string becomes the first URL the
		// WebView loads.
		String onetimekey = httpAccessDimora.getLogintUrlOnetimeKey();
		
		setContentView(R.layout.dimora_browse);
		Button menu = (Button)findViewById(R.id.menu);
		WebView webView = (WebView)findViewById(R.id.webView1);
		ImageView freeview = (ImageView)findViewById(R.id.freeview);

		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
		});
		
		// freeviewアイコン処理
		String countryCode = sharedObjs.getCountryCode();
		// countryCode is used with equals, so getCountryCode must not return null here. When
		// neither condition holds, the icon keeps the visibility set in the layout.
		if(countryCode.equals(CC_NZ) || sharedObjs.isCountryEnableFreeviewIcon()) {
			freeview.setVisibility(View.VISIBLE);
		}
		
		
		Log.d("","CountryCode = "+countryCode);
		
		
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("DimoraBrowse", "onPageStarted = "+url);
				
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
							Log.i("DimoraBrowse", "cancel = "+url);
							Intent intent = new Intent(DimoraBrowse.this, StartMenu.class);
							startActivity(intent);
							finish();
						}
						// 初回起動時はエラーメッセージと遷移先(StartMenu)を指定して遷移
						else {
							// Reached when the error page starts while isCreate is true, for
							// example on the first load before any onPause. Here the OK button,
							// not the page load, moves the user to StartMenu.
							AlertDialog.Builder builder = new AlertDialog.Builder(DimoraBrowse.this);
							builder.setMessage( getString(R.string.S100_CONNECTED_ERROR) );
							builder.setPositiveButton( getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(DimoraBrowse.this, StartMenu.class);
									startActivity(intent);
									finish();
								}
							});
							builder.create().show();
						}
					// その他の画面のときはstart menu へ戻る
					}else{
						Intent intent = new Intent(DimoraBrowse.this, StartMenu.class);
						startActivity(intent);
						finish();
					}
				}
			}
		});
		
		Log.i("", "DemoraBrowse : URL = "+onetimekey);
		webView.loadUrl(onetimekey);
		
		// The menu button goes to StartMenu and finishes this activity without touching the login
		// flags.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DimoraBrowse.this, StartMenu.class);
				startActivity(intent);
				finish();
			}
		});
		
		// freeviewアイコン処理
		freeview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the menu button, this does not call finish. Pressing back therefore comes
				// back here through onRestart, which sets isCreate true again.
				Intent intent = new Intent(DimoraBrowse.this, FreeviewBrowse.class);
				startActivity(intent);
			}
		});
		
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// If onResume follows without an onRestart, isCreate stays false, so a later error page
		// returns to StartMenu without the alert.
		isCreate = false;
	}
	@Override
	public void onRestart() {
		super.onRestart();
		isCreate = true;
	}
}
