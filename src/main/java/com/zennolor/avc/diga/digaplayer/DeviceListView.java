/*
 * Finds compatible recorders on the local network and lets the user pick one to connect to. A
 * background task runs a UPnP search, probes each candidate over HTTP for model destination, BBR
 * version, ID, password and country code, and appends the ones that qualify to devList and
 * _arrayRes, which are kept in the same order. Each new result is posted to the UI thread through
 * mUpdateResults, which rebuilds the static name, URL and invalid-text lists the adapter reads.
 * Tapping an entry stops the search and stores the chosen device in the application object. It
 * then either starts a login flow, or loads drive and broadcast lists and opens the channel list.
 */
package com.zennolor.avc.diga.digaplayer;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.privora.Android.DIGAremote.CtrlPoint;
import com.privora.Android.DIGAremote.http.HTTPCheckDevice;

import java.util.ArrayList;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;

public class DeviceListView extends ListActivity {

	private static final String CC_NZ = "NZ";

	// BBR (PVR) Portのバージョンがこれより低い機器はリストに表示しない
	private static final int MIN_BBR_VERSION = 2;

	// リモート録画対応とみなすBBR (PVR) Portの最低バージョン
	private static final int MIN_REMOTE_VERSION = 4;
	// 海外モデルのModel Destination
	private static final int OVERSEAS_REC = 4;
	/**
	 * These static lists are read by the adapter through the getters below and are rebuilt
	 * together in updateResultsInUi, so index i refers to the same device in all three.
	 */
	private static ArrayList<String> DEVICEs = null; 
	private static ArrayList<String> URLs = null; 
	private static ArrayList<String> REMOTEINVALIDs = null;
	private static final String TAGG = "DeviceListView";

	private DeviceObjectAdapter adapter;

	private Button back;
	private TextView deviceListLabel;
	private ImageButton refreshButton;
	final Handler mHandler = new Handler();
	Device selectedDev = null;
	int iTotal;
	int inum;
	int sizeList;
	int sizeStringList;
	private BrowserAndParser browse = null;
	private RecordingListData recListData = null;
	private ChannelListData channelListData = null;
	public DLNASearchDeviceThread dlnaSearch = null;
	private getDriveAndBroadcastDataThread getDriveAndBroadcastData = null;
	public ProgressDialog pd = null;
	private SharedObjectsApp sharedObjs = null;
	Context context = null;
	/**
	 * Taken from the "RemoteRecordingMode" extra. When true, recorders are listed without the
	 * IPPLTV version check and the automatic jump to StartMenu in updateResultsInUi is skipped.
	 * onRestart passes the value on to the new instance.
	 */
	private Boolean remoterecordingMode = false;
	private LoginDemoraClass demoraClass = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			remoterecordingMode = bun.getBoolean("RemoteRecordingMode");

		}
		sharedObjs = (SharedObjectsApp) this.getApplication();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.devicesearch);

		deviceListLabel = (TextView) findViewById(R.id.listLabel);
		back = (Button) findViewById(R.id.back);
		// The label is only changed to the menu text when neither an add-device nor a login
		// request is pending, which matches the two behaviours of the back button below.
		if (!sharedObjs.getReqAddDevice() && !sharedObjs.getReqDemoraLogin()) {
			back.setText(this.getString(R.string.S68_MENU));
		}

		deviceListLabel.setText(this.getString(R.string.device_list_label));

		// Recreated on every onCreate, so a relaunched instance starts with empty lists even
		// though the fields are static.
		URLs = new ArrayList<String>();
		DEVICEs = new ArrayList<String>();
		REMOTEINVALIDs = new ArrayList<String>();
		
		ChannelListView.pauseNowViewingTimer();
		RecordingListView.pauseNowViewingTimer();		
		// dlnaSearch is always null here for a fresh instance. execute() runs onPreExecute on this
		// thread, which clears the results and shows the spinner before the adapter is attached.
		if (dlnaSearch == null) {
			dlnaSearch = new DLNASearchDeviceThread();
		}
		dlnaSearch.execute();
		adapter = new DeviceObjectAdapter(this);
		setListAdapter(adapter);
				
		ListView view = getListView();
		view.setTextFilterEnabled(true);
		context = sharedObjs.getContext();
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Index 5 holds the unsupported-model text. A non-empty value means the tap is
				// ignored. The list position is used directly as the index into _arrayRes.
				if(!(getDevData(position)[5].equals(""))){//INVALIDの表示がある場合
					Log.d(TAGG,"List item is invalid");

					
				}else{
					if (context != null) {
						// The stored profile and last device are removed before a new device is
						// chosen, so nothing from the previous connection survives a selection.
						SettingsFileHelper.deleteProfile(context);
						DeviceFileHelper.deleteDevice(context);
					}
					
					Log.d(TAGG, "HALT DLNA SEARCH !!!!");
					// halt() only sets a flag, so the search loop stops at its next check. The
					// spinner is dismissed here because the task may still be showing it.
					if (dlnaSearch != null) {
						Log.i(TAGG, "ItemClick search停止指示");
						if (dlnaSearch != null) {
							dlnaSearch.halt();
						}
						Log.d(TAGG, "HALT DLNA SEARCH done !!!!");
						if (dlnaSearch.dialog.isShowing()) {
							dlnaSearch.dialog.dismiss();
						}
					}
					
					// Result array layout: 0 friendly name, 1 IP, 2 UDN, 3 device ID, 4 device
					// password, 5 invalid text, 6 country code, 7 BBR version as text.
					selectedDev = getDeviceData(position);
					String strDeviceName = getDevData(position)[0];
					String strDeviceURL = getDevData(position)[1];
					String strDeviceID = getDevData(position)[3];
					String strDevicePass = getDevData(position)[4];
					String invalid_Text = getDevData(position)[5];
					String strCoutryCode = getDevData(position)[6];
					String bbrVersion = getDevData(position)[7];
					// Cleared so that refreshDeviceList starts a new task and onPause and
					// onRestart have nothing left to halt.
					dlnaSearch = null;

					// デバイス情報の保存
					String[] ippltvData = BrowserAndParser.getIPPLTVData(selectedDev);

					// The IPPLTV fields are copied in order: version, control URL, event URL, SCPD
					// URL, recording mode and capability.
					DeviceObject devObj = new DeviceObject("", "", "", "", "", "", "", "", "", "", "", "");
					devObj.setDevice_name(strDeviceName);
					devObj.setDevice_url(strDeviceURL);
					devObj.setRemote_invalid(invalid_Text);
					devObj.setDeviceID(strDeviceID);
					devObj.setDevicePass(strDevicePass);
					devObj.setCountryCode(strCoutryCode);
					devObj.setIppltvVersion(ippltvData[0]);
					devObj.setIppltvControlURL(ippltvData[1]);
					devObj.setIppltvEventSubURL(ippltvData[2]);
					devObj.setIppltvSCPDURL(ippltvData[3]);
					devObj.setIppltvRECMODE(ippltvData[4]);
					devObj.setIppltvCAP(ippltvData[5]);

					sharedObjs.setDevice(devObj);

					// 最終接続先として保存
					if (!sharedObjs.getReqDemoraLogin()) {
						// The device is saved as the last connection only in the plain flow, when
						// neither a login nor an add-device request is pending.
						if (!sharedObjs.getReqAddDevice()) {
							DeviceFileHelper.save(sharedObjs.getContext(), devObj);
						}
					}

					// These null replacements apply only to the strings handed to sharedObjs
					// below. devObj has already received the raw values.
					if (strDeviceID == null) {
						strDeviceID = "";
					}
					if (strDevicePass == null) {
						strDevicePass = "";
					}
					if (strDeviceName == null) {
						strDeviceName = "";
					}
					if (invalid_Text == null) {
						invalid_Text = "";
					}
					if (bbrVersion == null) {
						bbrVersion = "0";
					}
					
					sharedObjs.setDeviceIDString(strDeviceID);
					sharedObjs.setDevicePassString(strDevicePass);
					sharedObjs.setDeviceName(strDeviceName);
					sharedObjs.setRemoteInvalidString(invalid_Text);
					sharedObjs.setbbrVersion(bbrVersion);
					// Only a country code equal to CC_NZ is stored. Any other code leaves the
					// previously stored value unchanged.
					if (strCoutryCode.equals(CC_NZ)) {
						sharedObjs.setCountryCode(strCoutryCode);
					}

					// The branches are tested in order. Add-device without an active login goes to
					// the login screen. Add-device with a login request logs in with three true
					// flags. Either request alone logs in with the middle flag false. Otherwise
					// the app connects directly.
					if (sharedObjs.getReqAddDevice() && !sharedObjs.getisLogin()) {
						Intent intent = new Intent(DeviceListView.this, RemoteRecordingLogin1.class);
						startActivity(intent);
					} else if (sharedObjs.getReqAddDeviceAndLoginDemora()){
						demoraClass = new LoginDemoraClass(DeviceListView.this);
						demoraClass.LoginDemora(true, true, true);
					} else if (sharedObjs.getReqAddDevice() || sharedObjs.getReqDemoraLogin()) {

						demoraClass = new LoginDemoraClass(DeviceListView.this);
						demoraClass.LoginDemora(true, false, true);

					} else {
						dlnaSearch = null;
						// The browser is bound to the IPPLTV control URL, and the channel and
						// recording lists built on it are shared through sharedObjs.
						browse = new BrowserAndParser(ippltvData[1]);

						sharedObjs.setBrowser(browse);
						// Both lists are created at most once per activity instance, so a second
						// direct connection reuses the objects from the first.
						if (recListData == null) {
							recListData = new RecordingListData(browse, sharedObjs);
						}
						if (channelListData == null) {
							channelListData = new ChannelListData(browse, sharedObjs.getContext());
						}

						sharedObjs.setChannelList(channelListData);

						sharedObjs.setRecList(recListData);

						// The stored lists are cleared so the following screens load fresh data
						// for the newly chosen device.
						channelListData.deleteFromNVM();
						recListData.deleteFromNVM();

						// This task finishes by opening the channel list, so nothing else runs
						// after it here.
						getDriveAndBroadcastData = new getDriveAndBroadcastDataThread();
						getDriveAndBroadcastData.execute();
					}
				}
			}
		});

		refreshButton = (ImageButton) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshDeviceList();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// BackとMenuとの区別
				if (!sharedObjs.getReqAddDevice() && !sharedObjs.getReqDemoraLogin()) {
					Intent intent = new Intent(DeviceListView.this, StartMenu.class);
					startActivity(intent);
				}
				// The activity finishes in both cases. StartMenu is launched first only when no
				// request is pending.
				finish();
			}
		});

	}

	/**
	 * contentRefresh is passed as the string "1" or "0". Unlike change2RecList, this method leaves
	 * the activity running.
	 */
	private void change2ChannelList(boolean isRecordingListButton) {
		
		Intent intentDeviceList = new Intent(DeviceListView.this, ChannelListView.class);
		String strContRefresh;
		
        // ChannelLine画面へ更新通知
		if (true == isRecordingListButton) {
			strContRefresh = Integer.toString(1);
		} else {
			strContRefresh = Integer.toString(0);
		}
		intentDeviceList.putExtra("contentRefresh", strContRefresh);
		startActivity(intentDeviceList);
	}

	private void change2RecList(boolean isRecordingListButton) {
		
		//インテントはクラス名を指定するだけでいい
		String strContRefresh;
		if (true == isRecordingListButton) {
			strContRefresh = Integer.toString(1);
		} else {
			strContRefresh = Integer.toString(0);
		}
		Intent intentDeviceList = new Intent(DeviceListView.this, RecordingListView.class);
		intentDeviceList.putExtra("contentRefresh", strContRefresh);
		startActivity(intentDeviceList);
		finish();
	}

	/**
	 * Runs on the UI thread through posts of mUpdateResults. It copies name, URL and invalid text
	 * from every _arrayRes entry whose name and URL are non-null, then attaches a new adapter.
	 */
	private void updateResultsInUi() {
		
		// Back in the UI thread -- update our UI elements based on the data in mResults
		DEVICEs.clear();
		URLs.clear();
		REMOTEINVALIDs.clear();
		int nCount = this.getDevCount();
		for (int i = 0; i < nCount; i++) {
			String[] strData = this.getDevData(i);

			final String strDeviceName = strData[0];
			final String strDeviceURL = strData[1];
			final String invalid_Text = strData[5];
			
			if (strDeviceName != null && strDeviceURL != null) {
				Log.d(TAGG, "!!!! = " + strDeviceName+strDeviceURL);
				DEVICEs.add(strDeviceName);
				URLs.add(strDeviceURL);
				REMOTEINVALIDs.add(invalid_Text);
			}

			// remoterecordingモードでない場合のみ実行する
			if (!waitSeqOtherActivity && strData.length > 6 && !remoterecordingMode ) {
				try {
					// BBR VERSIONが4(MIN_REMOTE_VERSION)以上の場合は、isCountryEnableRemoteRecordingで
					// エリアを判定する
					int bbrVersion = Integer.parseInt(strData[7]);
					
					if (bbrVersion >= MIN_REMOTE_VERSION && !sharedObjs.isDetectedRemoteRecordingModel()) {
						sharedObjs.setDetectedRemoteRecordingModel(true);
						if (sharedObjs.isCountryEnableRemoteRecording() != 0
								&& !sharedObjs.getSignDoneBoolean()) {
							Intent intent = new Intent(DeviceListView.this, StartMenu.class);
							startActivity(intent);
							finish();
							return;
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
		adapter = new DeviceObjectAdapter(this);
		setListAdapter(adapter);
	}

	/**
	 * These return the live static lists themselves, so callers see every later clear and add.
	 */
	static ArrayList<String> getDeviceNames() {
		return DEVICEs;
	}

	static ArrayList<String> getDeviceUrls() {
		return URLs;
	}
	
	static ArrayList<String> getDeviceRemoteInvalids() {
		return REMOTEINVALIDs;
	}
	
	// 現在の状態でリフレッシュする機能である
	private void refreshDeviceList() {
		// A running search is only flagged to stop. Its loop ends on the next pass and its finally
		// block stops its own control point, while the new task starts at once.
		if (dlnaSearch == null) {
			dlnaSearch = new DLNASearchDeviceThread();
			dlnaSearch.execute();
		} else {
			Log.i(TAGG, "refreshDeviceList search停止指示");
			if (dlnaSearch != null) {
				dlnaSearch.halt();
			}
			dlnaSearch = null;
			dlnaSearch = new DLNASearchDeviceThread();
			dlnaSearch.execute();
		}
	}

	/**
	 * This class searches device to connect.
	 */
	public class DLNASearchDeviceThread extends AsyncTask<Void, Void, Void> {
		private static final String TAG = "DLNASearchDeviceThread";
		private CtrlPoint _upnpPoint = null;
		private DeviceList listDev = null;
		public final ProgressDialog dialog = new ProgressDialog(DeviceListView.this);

		private boolean halt_ = false;

		public void halt() {
			halt_ = true;
		}

		public boolean ishalt() {
			return halt_;
		}

		/**
		 * The constructor replaces the activity's devList and _arrayRes with new empty lists, so
		 * every new search discards the previous results.
		 */
		public DLNASearchDeviceThread() {
			_arrayRes = new ArrayList<String[]>();
			devList = new ArrayList<Device>();
		}

		protected void onPreExecute() {
			
			devList.clear();
			
			// Posting the update with empty lists clears the displayed list before discovery
			// begins.
			mHandler.post(mUpdateResults);
			
			// prepare to show dialogue while searching.
			dialog.setMessage(getString(R.string.searching_in_progress));
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the dialog, for example with the back key, halts the search through the
			// listener below.
			dialog.setCancelable(true);
			dialog.setIndeterminate(true);
			dialog.show();

			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// 検索を停止させる
					if (!ishalt()) {
						halt();
					}
				}
			});
		}

		protected void onPostExecute(Void unused) {
			
			Log.i(TAG, "onPostExecute search停止指示");
			// Marks the task halted after the loop has returned, and closes the spinner if the
			// loop ended without dismissing it.
			halt_=true;
			// 進捗ダイアログを閉じる
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			Log.i(TAG, "START DLNASearchDeviceThread!");
			
			// A control point is created and started for each run, and the finally block stops it
			// even when the loop exits through an exception.
			_upnpPoint = new CtrlPoint();
			_upnpPoint.start(); // starting its internal thread.

			// nDev is the index of the next device to examine in the control point's list. Each
			// discovered device is examined once, in list order, and the index also advances past
			// rejected devices.
			int nDev = 0;
			try {
				Log.d(TAG, "UPNP SEARCH STARTED !!!!!!!!!!!!!!!!!");
				_upnpPoint.search();

				// loop in which every device is checked.
				while (!halt_) {
					Log.i(TAG, "CHECKING DLNASearchDeviceThread");

					listDev = _upnpPoint.getDeviceList();

					// Every pass re-sends the search request and waits one second, so devices keep
					// being discovered for as long as the loop runs.
					if (listDev.size() == listDev.size()) {
						_upnpPoint.search();
						Thread.sleep(1000);
					}
				
					// If listDev is not ready, wait for a while.
					if (listDev == null || listDev.size() == 0) {
						Thread.sleep(300);
						continue;
					}

					// At most one newly found device is handled per pass. When none is new, the
					// loop sleeps 300 ms below.
					if (listDev.size() > nDev) {
						listDev = _upnpPoint.getDeviceList();
						Device device = listDev.getDevice(nDev);

						for (int i = 0; i < listDev.size(); i++) {
							Log.d(TAG, " DEVICE i = "+i);
						}
						String strHeaderLocation = device.getLocation();
						if (!checkLocationHeader(strHeaderLocation)) {
							++nDev;
							continue;
						}
						
						int nUrlEnd = strHeaderLocation.indexOf(":", 7);
						// IPの部分を絞り出し
						String theIP = strHeaderLocation.substring(7, nUrlEnd);

						
						// Slots 3 to 7 are filled only when the HTTP probe succeeds, and only
						// those arrays are added to _arrayRes.
						String[] strArrayDeviceData = new String[8];
						strArrayDeviceData[0] = device.getFriendlyName();
						strArrayDeviceData[1] = theIP;
						strArrayDeviceData[2] = device.getUDN();
		
						Log.d(TAG, "Device num=" + String.valueOf(listDev.size()) + ", "
								+ strArrayDeviceData[0] + " : " + strArrayDeviceData[1] + " : "
								+ strArrayDeviceData[2]);

						synchronized (this) {
							// A recorder is probed when it declares IPPLTV 1.01 or later, or in
							// any case when remote recording mode is on.
							if (isPanaRecorder(device) && (checkIPPLTVVersion(device) || remoterecordingMode)) {

								// デバイスIDとデバイスパスの取得
								HTTPCheckDevice httpDevice = new HTTPCheckDevice();
								if (httpDevice.checkHTTPGetDeviceModel(strArrayDeviceData[1])) {
									
									// ターゲット判定
									int modelDestination = Integer.parseInt(httpDevice.getModelDestination());
									int bbrVersion = Integer.parseInt(httpDevice.getBbrVersion());

									String strDeviceID = httpDevice.get_strDeviceID();
									String strDevicePass = httpDevice.get_strDevicePass();
									String strCoutryCode = httpDevice.get_strCoutnryCode();
									Log.d(TAG, "DEVID:" + strDeviceID);
									Log.d(TAG, "BBR VERSIONS  "+modelDestination+"   "+bbrVersion);
									strArrayDeviceData[4] = strDevicePass;
									strArrayDeviceData[3] = strDeviceID;

									// Under a login request, a device below MIN_REMOTE_VERSION is
									// still listed but carries the unsupported text, which makes
									// its row ignore taps.
									if (sharedObjs.getReqDemoraLogin() && bbrVersion < MIN_REMOTE_VERSION) {
										// BBR VERSIONが4未満の機器はdemora登録の対象外とする
										strArrayDeviceData[5] = DeviceListView.this.getString(R.string.S81_UNSUPPORT);
									} else {
										strArrayDeviceData[5] = "";
									}
									strArrayDeviceData[6] = strCoutryCode;
									strArrayDeviceData[7] = httpDevice.getBbrVersion();
									
									// Listed only with destination OVERSEAS_REC and BBR at least
									// MIN_BBR_VERSION. For example, destination 4 with version 3
									// is listed, while version 1 is not.
									if (modelDestination == OVERSEAS_REC && bbrVersion >= MIN_BBR_VERSION) {
										_arrayRes.add(strArrayDeviceData);
										devList.add(device);
										// Device found. UpdateResults executed.
										mHandler.post(mUpdateResults);
										// If the spinner is still up, the first listed device
										// closes it and halts the loop. A search therefore
										// normally ends after one qualifying recorder is found.
										if (dialog.isShowing()) {
											dialog.dismiss();
											Log.i(TAG, "DLNASearchDeviceThread search停止指示");
											halt_ = true;
										}
									}
								}
							} else if (isPanaRecorder(device) && !remoterecordingMode && !sharedObjs.isDetectedRemoteRecordingModel() && !sharedObjs.getSignDoneBoolean()) {
								// IPPLTVを宣言していない端末であっても、modelDestinationがOVERSEAS_REC=4且つ
								// BBR VERSIONが4(MIN_REMOTE_VERSION)以上の場合は、isCountryEnableRemoteRecordingで
								// エリアを判定する
								// デバイスIDとデバイスパスの取得
								HTTPCheckDevice httpDevice = new HTTPCheckDevice();
								if (httpDevice.checkHTTPGetDeviceModel(strArrayDeviceData[1])) {
									
									// ターゲット判定
									int modelDestination = Integer.parseInt(httpDevice.getModelDestination());
									int bbrVersion = Integer.parseInt(httpDevice.getBbrVersion());
									
									// These devices are never listed. They only trigger the
									// detection runnable, which may redirect to StartMenu.
									if (modelDestination == OVERSEAS_REC && bbrVersion >= MIN_REMOTE_VERSION) {
										mHandler.post(detectedRemoteRecordingModelNotIPPLTV);
									}
								}
							}
						}
						++nDev;
					} else {
						Thread.sleep(300);
					}
				}
				Log.i(TAG, "END DLNASearchDeviceThread!");

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				_upnpPoint.stop();
				Log.i(TAG, "DLNASearchDeviceThread _upnpPoint.stop()");
			}
			
			return null;
		}

		/**
		 * True when the model description contains both required words and the device type does
		 * not contain MediaRenderer. A renderer is rejected even when the description matches.
		 */
		public boolean isPanaRecorder(Device device) {
			Log.i("DeviceListView", "Model description :" + device.getModelDescription());
			Log.d("DeviceListView", "Device Type :" + device.getDeviceType());
			int pana = device.getModelDescription().indexOf("Panasonic");
			int avc = device.getModelDescription().indexOf("Recorder");
			int mediaRenderer = device.getDeviceType().indexOf("MediaRenderer");
			boolean pnj = false;
			boolean ignore = false;
			if (pana != -1 && avc != -1) {
				pnj = true;
			}
			if (mediaRenderer != -1) {
				ignore = true;
			}
			return (pnj && !ignore);
		}

		/**
		 * The buffer is sized one shorter than the input, for removing a single occurrence.
		 * Example: "1.01" with '.' gives "101".
		 */
		public String removeChar(String s, char c) {
			StringBuffer buffer = new StringBuffer(s.length() - 1);
			buffer.setLength(s.length() - 1);
			int current = 0;
			for (int i = 0; i < s.length(); i++) {
				char cur = s.charAt(i);
				if (cur != c) {
					buffer.setCharAt(current++, cur);
				}
			}
			return buffer.toString();
		}

		/**
		 * The first seven characters of the version text are dropped and the dots are removed. For
		 * example, remaining text "1.01" becomes 101, which passes, while "1.00" becomes 100,
		 * which fails.
		 */
		public boolean checkIPPLTVVersion(Device device) {
			if (device == null) {
				return false;
			}

			String sVersion = BrowserAndParser.getIPPLTVData(device)[0];
			if (sVersion == null) {
				return false;
			}

			sVersion = sVersion.substring(7, sVersion.length());
			if (sVersion == null) {
				return false;
			}

			int nVersion = Integer.parseInt(removeChar(sVersion, '.'));
			Log.d("DeviceListView", "IPPLTV VERSION" + sVersion + " INT VERSION" + nVersion);
			// 1.01以上
			return (nVersion >= 101);

		}

		private boolean checkLocationHeader(String strLocationHeader) {
			
			// Validation for IP Address format.
			if (!strLocationHeader.startsWith("http://")) {
				return false;
			}

			int nPortEnd = strLocationHeader.indexOf(":", 7);
			// A location without an explicit port is not taken.
			if (nPortEnd < 0) {
				return false;
			}
			String strIp = strLocationHeader.substring(7, nPortEnd);
			if (!isIpAddress(strIp)) {
				return false;
			}

			return true;
		}

		/**
		 * Splits on dots, parses each part, and requires every part to be within 0 to 255 and
		 * exactly four parts in all. For example, "1.2.3" gives three parts and fails. An empty
		 * part such as the one in "1..2.3.4" fails to parse and also returns false.
		 */
		private boolean isIpAddress(String ip) {
			
			int sum = 0;
			int index = ip.indexOf('.');
			int next = 0;

			while (next < ip.length()) {
				if (index == -1) {
					index = ip.length();
				}

				int value = 0;
				try {
					value = Integer.parseInt(ip.substring(next, index));
				} catch (NumberFormatException ex) {
					return false;
				}
				if (value > 255 || value < 0) {
					return false;
				}

				sum++;
				next = index + 1;
				index = ip.indexOf('.', next);
			}

			return (sum == 4) ? true : false;
		}
		
	}
	
		   @Override
		   public void onConfigurationChanged(Configuration config) {
			   super.onConfigurationChanged(config);
			   // Only redraws the current rows. The device data is untouched by a configuration
			   // change handled here.
			   adapter.notifyDataSetChanged();
		   }

		   public int getDeviceCount() {
				return devList.size();
		   }
		   /**
		    * devList and _arrayRes are appended together in the search loop, so index n refers to
		    * the same device in both.
		    */
		   public Device getDeviceData(int nDevID) {
				synchronized (this) {
					return (devList.get(nDevID));
				}
			}
			public int getDevCount() {
				// _arrayRes stays null until the first search task is constructed.
				if (_arrayRes == null) {
					return 0;
				}

				return _arrayRes.size();
			}
			public String[] getDevData(int nDevID) {
				synchronized (this) {

					return (_arrayRes.get(nDevID));
				}
			}

		
			@Override
			public void onRestart() {
				
				Log.i(TAGG, "onRestart search停止指示");
				if (dlnaSearch != null) {
					dlnaSearch.halt();
				}
				
				super.onRestart();
				Intent intentDeviceListView = new Intent(DeviceListView.this, DeviceListView.class);
				Bundle bun = new Bundle();
				bun.putBoolean("RemoteRecordingMode", remoterecordingMode);
				intentDeviceListView.putExtras(bun);
				startActivity(intentDeviceListView);
				finish();
			}
				
		    @Override    
		    public boolean dispatchKeyEvent(KeyEvent event) {

		    	if(event.getAction() == KeyEvent.ACTION_DOWN){
		    		switch (event.getKeyCode()) {
		    			case KeyEvent.KEYCODE_BACK:
		    			{
		    				return true;
		    			}
		    		}
		    	}else if(event.getAction() == KeyEvent.ACTION_UP) {
		    		switch (event.getKeyCode()) {
		    			case KeyEvent.KEYCODE_BACK:
		    			{
		    				finish();
		    				return true;
		    			}
		    		}
		    	}
		    	return super.dispatchKeyEvent(event);
		    }
			
			/**
			 * True from onPause until onResume. It blocks the automatic StartMenu redirect while
			 * another screen is in front.
			 */
			private boolean waitSeqOtherActivity = false;

			@Override
			protected void onResume() {
				super.onResume();
				waitSeqOtherActivity = false;
			}
			@Override
			public void onPause(){
				super.onPause();

				// A pending login is cancelled whenever the screen leaves the foreground.
				if(demoraClass != null){
					Log.i(TAGG, "request CancelLoginDemora()");
					demoraClass.CancelLoginDemora();
				}
				waitSeqOtherActivity = true;

				
				Log.i(TAGG, "onPause search停止指示");
				// 他の画面になるときに検索を停止する
				if (dlnaSearch != null) {
					dlnaSearch.halt();
				}
			}
			


			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				// Returning false while the login object is locked swallows every touch, so the
				// list and buttons cannot be used during login.
				if (demoraClass != null && demoraClass.isLock()) {
					Log.i(TAGG, "demoraClass.isLock() == true");
					return false;
				}
				return super.dispatchTouchEvent(ev);
			}


			/**
			 * Builds a two-entry drive list and fetches the tuner category titles, trying up to
			 * three times with a 2-second pause before the last try. The result is stored even
			 * when all tries return null. It then resets both list profiles to 0 and opens the
			 * channel list with refresh set.
			 */
			public class getDriveAndBroadcastDataThread extends AsyncTask<Void, Void, Void> {
				protected void onPreExecute() {
				}
	
				@Override
				protected Void doInBackground(Void... arg0) {
					//ドライブリストを作成
					ArrayList<String> driveList = new ArrayList<String>();
					driveList.add(getString(R.string.drive_selection_HDD));
					driveList.add(getString(R.string.drive_selection_USB_HDD));
					
					sharedObjs.setDriveList(driveList);
					
					// Uses the control URL from the device object stored just before this task
					// started.
					BrowserAndParser forBroadcast = new BrowserAndParser(sharedObjs.getDevice().getIppltvControlURL());
					ArrayList<String> desiredRet = forBroadcast.getTunerCategoryTitles();
					if (desiredRet == null) {
						// 失敗したら再度Request
						desiredRet = forBroadcast.getTunerCategoryTitles();
						if (desiredRet == null) {
							// さらに失敗したら、スリープをかけてリトライ
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								
							}
							desiredRet = forBroadcast.getTunerCategoryTitles();
						}
					}
	
					sharedObjs.setBroadcastList(desiredRet);
					return null;
				}
	
				@Override
				protected void onPostExecute(Void result) {
					
					sharedObjs.setProfile_RecList(0);
					sharedObjs.setProfile_ChannelList(0);
					change2ChannelList(true);
				}
	
			}
		
			/**
			 * Posted from the search task so that updateResultsInUi runs on the UI thread.
			 */
			public Runnable mUpdateResults = new Runnable() {
				public void run() {
					updateResultsInUi();
				}
			};
			/**
			 * Posted by the search task for recorders that are not listed. The shared detected
			 * flag makes the country check and redirect happen at most once.
			 */
			public Runnable detectedRemoteRecordingModelNotIPPLTV = new Runnable() {
				public void run() {
					// 他のアクティビティへ遷移中、または検出済みの場合は何もしない
					if (waitSeqOtherActivity || sharedObjs.isDetectedRemoteRecordingModel()) {
						return;
					}
					sharedObjs.setDetectedRemoteRecordingModel(true);
					if (sharedObjs.isCountryEnableRemoteRecording() != 0
							&& !sharedObjs.getSignDoneBoolean()) {
						Intent intent = new Intent(DeviceListView.this, StartMenu.class);
						startActivity(intent);
						finish();
					}
				}
			};
	/**
	 * Written by the search task and read on the UI thread. Each new search task replaces both
	 * lists.
	 */
	private ArrayList<Device> devList = null;
	private ArrayList<String[]> _arrayRes = null;
	
}
