/*
 * Runs the same WebView flow as DimoraBrowse, but starts at the URL stored by getDimoraUrlForInfo
 * and does not change the login or sign flags when it opens. When the logout, withdrawal-completed
 * or error URL starts loading, the stored login is cleared and the user goes back to StartMenu.
 * For the error URL, isCreate decides whether an alert appears first. The password-mail URL is
 * handled when its load finishes rather than when it starts. This screen has no freeview icon.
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

@SuppressLint("SetJavaScriptEnabled")
public class DimoraBrowseForInfo extends Activity{

    /**
     * Matched with exact equals, as in DimoraBrowse.
     */
    private static final String URL_DEMORALOGOUT = "https://www.rec.zennolor.com/logout/";
    private static final String URL_DEMORARETIRE = "https://www.rec.zennolor.com/setting/account/withdrawal/completed/";
    private static final String URL_DEMORASENDPASS = "https://www.rec.zennolor.com/forgot-password/send-mail/";
    private static final String URL_DEMORAERROR = "https://www.rec.zennolor.com/err/";

    private SharedObjectsApp sharedObjs;
    /**
     * True from onCreate or onRestart until onPause. It selects the alert path for the error URL.
     */
    private boolean isCreate = false;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        isCreate = true;
        setContentView(R.layout.dimora_browse);
        Button menu = (Button)findViewById(R.id.menu);
        WebView webView = (WebView)findViewById(R.id.webView1);
        
        // Fetched before the WebViewClient is attached and before the first load, so the page
        // callbacks can use it.
        sharedObjs = (SharedObjectsApp)this.getApplication();
        
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
        });

        
        webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("DimoraBrowseForInfo", "onPageStarted = "+url);
			
				if (	// 特定のPageが開いたら自動でログアウトする
					( url.equals(URL_DEMORALOGOUT) )			// ログアウト画面表示
					|| ( url.equals(URL_DEMORARETIRE) )			// ユーザー退会画面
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
							Intent intent = new Intent(DimoraBrowseForInfo.this, StartMenu.class);
							startActivity(intent);
							finish();
						}
						// 初回起動時はエラーメッセージと遷移先(StartMenu)を指定して遷移
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(DimoraBrowseForInfo.this);
							builder.setMessage( getString(R.string.S100_CONNECTED_ERROR) );
							builder.setPositiveButton( getString(R.string.OK), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(DimoraBrowseForInfo.this, StartMenu.class);
									startActivity(intent);
									finish();
								}
							});
							builder.create().show();
						}
					// その他の画面のときはstart menu へ戻る
					}else{
						Intent intent = new Intent(DimoraBrowseForInfo.this, StartMenu.class);
						startActivity(intent);
						finish();
					}
				}
			}
			
			// パスワードリマインダーメール送信完了画面は読み込み完了後にログアウトする
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The start handler above leaves this URL out, so this is the only place where it
				// clears the login.
				if(url.equals(URL_DEMORASENDPASS)){
					sharedObjs.setisLogin(false);
					sharedObjs.setUserIDString("");
					sharedObjs.setUserPassString("");

					Intent intent = new Intent(DimoraBrowseForInfo.this, StartMenu.class);
					startActivity(intent);
					finish();
				}
			}
		});
        
		// The start URL comes entirely from the shared application object. This activity holds no
		// URL of its own.
		webView.loadUrl(sharedObjs.getDimoraUrlForInfo());
        
        
        // The menu button goes to StartMenu and finishes without clearing the login.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
				Intent intent = new Intent(DimoraBrowseForInfo.this, StartMenu.class);
				startActivity(intent);
				finish();
            }
        });
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// If onResume follows without an onRestart, isCreate stays false and a later error page
		// skips the alert.
		isCreate = false;
	}
	@Override
	public void onRestart() {
		super.onRestart();
		isCreate = true;
	}
}
