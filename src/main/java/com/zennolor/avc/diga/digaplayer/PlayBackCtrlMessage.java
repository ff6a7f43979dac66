/*
 * Sends playback notifications to a single handler given at construction, on that handler's
 * thread, whichever screen is in front. Each call puts one entry in a Bundle, keyed by the
 * sender's name, holding either a code name or an integer.
 */
package com.zennolor.avc.diga.digaplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * メッセージ送受クラス PlayBackControlよ受け取り、呼び出し先へメッセージを送信する。
 * PlayBackCtrlMessage<br/>
 * プレイバック画面への通知メッセージを作成する。<br/>
 */
public class PlayBackCtrlMessage {
	private static final String TAG = "PlayBackCtrlMessage";
	private Handler tHandler = null;

	/**
	 * コンストラクタ
	 * 
	 * @param _handler
	 *            通知先ハンドラ
	 */
	public PlayBackCtrlMessage(Handler _handler) {
		Log.d(TAG, "PlayBackCtrlMessage");
		tHandler = _handler;
		Log.d(TAG, "PlayBackCtrlMessage exit");
	}

	/**
	 * メッセージを送信する<br/>
	 * 
	 * @param _name
	 *            メッセージ所有者
	 * @param _errorCode
	 *            コード種別
	 */
	public void sentMessage(final SharedObjectsApp.playBackCtrlMessageTransmitter _name,
			final SharedObjectsApp.playBackCtrlMessageCode _errorCode) {
		Log.d(TAG, "sentMessage()," + _name.toString() + ", "
				+ _errorCode.toString());
		//プレイバック画面がフォアグランドかどうかに係らずメッセージを送信する
		new Thread(new Runnable() {
			public void run() {
				// The worker thread only posts; the Runnable below runs on the handler's looper
				// thread, so the caller never blocks.
				tHandler.post(new Runnable() {
					public void run() {
						Message message = tHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString(_name.toString(), _errorCode.toString());

						message.setData(bundle);
						// Called directly rather than sent, so handling happens inside this posted
						// Runnable without a second trip through the message queue.
						tHandler.handleMessage(message);
					}
				});
			}
		}).start();
	}

	/**
	 * メッセージを送信する<br/>
	 * 
	 * @param _name
	 *            メッセージ所有者
	 * @param _errorCode
	 *            コード種別
	 */
	public void sentMessage(final SharedObjectsApp.playBackCtrlMessageTransmitter _name,
			final int _errorCode) {
		Log.d(TAG, "sentMessage()," + _name.toString() + ", " + _errorCode);
		//プレイバック画面がフォアグランドかどうかに係らずメッセージを送信する
		new Thread(new Runnable() {
			public void run() {
				tHandler.post(new Runnable() {
					public void run() {
						Message message = tHandler.obtainMessage();
						Bundle bundle = new Bundle();
						// Stored with putInt, so the receiver must read this key with getInt,
						// while the other overload stores a String under the same kind of key.
						bundle.putInt(_name.toString(), _errorCode);

						message.setData(bundle);
						tHandler.handleMessage(message);
					}
				});
			}
		}).start();
	}

}
