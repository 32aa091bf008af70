/*
 * Main screen of the app: it wires five buttons, starts DogService and binds to it, and hands a
 * UI-thread Handler to the shared WatchDog application object so that service start and stop
 * messages repaint the on/off switch. The application object is the shared hub here: it holds the
 * bound service, the main handler and the running state that the clicks read. Start and stop
 * requests go through the bound service, so until the binding completes a switch click does
 * nothing. onDestroy undoes onCreate in reverse: it clears the handler, unbinds, and may stop the
 * service.
 */
package com.garvarel.watchdog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adview.AdViewLayout;
import com.umeng.analytics.MobclickAgent;
import com.waps.AppConnect;

public class Main extends BaseActivity implements View.OnClickListener {
	/**
	 * Message codes understood by mHandler: STARTED gives the switch the on background, STOP gives
	 * it the off background.
	 */
	public static final int MSG_SERVICE_STARTED = 1;
	public static final int MSG_SERVICE_STOP = 2;

	protected WatchDog application = null; // 全局变量

	private Button btn_switch = null;
	private Button btn_setting = null;
	private Button btn_help = null;
	private Button btn_safe = null;
	private Button btn_bucket = null;

	// 全局ServiceHandler
	private Handler mHandler = new Handler() {
		// A Handler built with no arguments uses the Looper of the thread that creates the
		// activity, so these background changes run on the UI thread even when the message comes
		// from another thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SERVICE_STARTED:
				btn_switch.setBackgroundResource(R.drawable.btn_on_bg);
				break;
			case MSG_SERVICE_STOP:
				btn_switch.setBackgroundResource(R.drawable.btn_off_bg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The service reference is kept in the application object so other code can reach it through
	 * getBoundService; it stays null until onServiceConnected runs.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder is the local DogService.DogBinder, which holds only for
			// an in-process binding.
			application
					.setBoundService(((DogService.DogBinder) service).getService());
		}

		public void onServiceDisconnected(ComponentName className) {
			application.setBoundService(null);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);

		// The handler is registered with the application before the service is started, so state
		// messages sent while binding can already reach this screen.
		application = (WatchDog) getApplication();
		// 显示界面
		setContentView(R.layout.main);

		// 初始化
		application.setMainHandler(mHandler);
		btn_safe = (Button) this.findViewById(R.id.btn_safe);
		btn_safe.setOnClickListener(this);
		btn_bucket = (Button) this.findViewById(R.id.btn_bucket);
		btn_bucket.setOnClickListener(this);
		btn_help = (Button) this.findViewById(R.id.btn_help);
		btn_help.setOnClickListener(this);
		btn_switch = (Button) this.findViewById(R.id.btn_switch);
		btn_switch.setOnClickListener(this);
		btn_setting = (Button) this.findViewById(R.id.btn_setting);
		btn_setting.setOnClickListener(this);

		// Only the on state is set here; any later change reaches the button through mHandler.
		if (application.isDogRunning()) {
			btn_switch.setBackgroundResource(R.drawable.btn_on_bg);
		}

		// 运行服务并且绑定到当前activity
		Intent service = new Intent(DogService.DOGSERVICENAME);
		// Starting the service as well as binding lets it outlive unbindService in onDestroy; with
		// BIND_AUTO_CREATE alone it would be destroyed when its last client unbinds.
		this.startService(service);
		this.bindService(new Intent(Main.this, DogService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		// 启动广告
		if (!Tools.isRemoveAd(this) && Tools.getPoints(this) <= 60) { // 积分不足，则显示广告
			// Ads show only when ad removal is off and the points are at most 60; for example, 60
			// points still shows them and 61 hides them.
			LinearLayout Advlayout = (LinearLayout) super
					.findViewById(R.id.adLayout);
			AdViewLayout adViewLayout = new AdViewLayout(this,
					"ADVIEW_SDK_KEY_PLACEHOLDER");
			Advlayout.addView(adViewLayout);
			Advlayout.invalidate();
		}
	}

	protected void onResume() {
		super.onResume();
		// An online config that parses to 0 sets auditing to true and any other integer sets it to
		// false; a null or non-numeric value makes parseInt throw, and the flag keeps its old
		// value.
		AppConnect waps = AppConnect.getInstance("WAPS_APP_ID_PLACEHOLDER",
				application.getWAPS_PID(), this);
		String config = waps.getConfig(application.getWAPS_PID());

		try {
			int serID = Integer.parseInt(config);
			WatchDog.auditing = (serID == 0);
		} catch (Exception e) {

		}
	}

	/**
	 * Clearing the handler first stops the service from posting UI updates to a screen that is
	 * going away.
	 */
	protected void onDestroy() {
		// 等于空是为了让主线程不处理多余的信息
		application.setMainHandler(null);
		// 解除绑定服务
		if (mConnection != null) {
			this.unbindService(mConnection);
		}

		// 如果是不保持运行，即当程序主界面销毁时也停服务
		if (!Tools.isHold(this)) {
			// The service is stopped only when the keep-running option is off and the dog is not
			// running; a running dog keeps the service alive.
			if (!application.isDogRunning()) { // 如果服务没有运行，则停止服务
				Intent service = new Intent(DogService.DOGSERVICENAME);
				this.stopService(service);
			}
		}
		
		AppConnect.getInstance(this).finalize();

		super.onDestroy();
	}

	/**
	 * Returns true if a light or a proximity sensor exists; it returns false when neither is
	 * found, or when the lookup throws before either is assigned.
	 */
	private boolean CheckSensor() {
		Sensor sensor_Light = null;
		Sensor sensor_Proximity = null;

		try {
			SensorManager Mgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensor_Light = Mgr.getDefaultSensor(Sensor.TYPE_LIGHT);
			sensor_Proximity = Mgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (sensor_Light == null && sensor_Proximity == null) {
			return false;
		}

		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_safe:
			View dialog_number = getLayoutInflater().inflate(R.layout.safe, null);
			final EditText et_safenumber = (EditText) dialog_number
					.findViewById(R.id.et_safenumber);
			AlertDialog dialog_Signup = new AlertDialog.Builder(this)
					.setTitle(R.string.safe)
					.setView(dialog_number)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						// The trimmed number must be at least 8 characters long: "1234567" is
						// rejected with a toast, while "12345678" is saved, confirmed by SMS to
						// the stored number, and the dialog is closed.
						public void onClick(DialogInterface dialog,
								int whichButton) {
							if (et_safenumber.getText().toString().trim()
									.length() < 8) {
								Toast.makeText(Main.this,
										R.string.hit_numbersetting_error,
										Toast.LENGTH_LONG).show();
							} else {
								Tools.setSafeNumber(
										Main.this,
										et_safenumber.getText().toString()
												.trim());
								Toast.makeText(Main.this,
										R.string.hit_numbersetting,
										Toast.LENGTH_LONG).show();
								// 发信提示
								application.sendSMS(
										Tools.getSafeNumber(application),
										getResources().getString(
												R.string.hit_safesetting));

								dialog.cancel();
							}
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();

			ProcessDialog process = new ProcessDialog();
			process.processDialog(dialog_Signup);

			dialog_Signup.show();
			break;
		case R.id.btn_setting:
			Intent intent = new Intent();
			intent.setClass(this, Setting.class);
			startActivity(intent);
			break;
		case R.id.btn_help:
			Intent intent_help = new Intent();
			intent_help.setClass(this, Help.class);
			startActivity(intent_help);
			break;
		case R.id.btn_bucket:
           //积分是否足够
			if(Setting.IsNeedBuy(this)){
				// When Setting.IsNeedBuy says points are short, a dialog shows the current points
				// and its confirm button opens the offers wall, with a toast if that fails;
				// otherwise the time bucket screen opens.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(R.string.app_name)
                .setMessage(
                		application.getResources().getString(R.string.msg_points1)
                		+ 1
                		+ application.getResources().getString(R.string.msg_points2)
                		+ Tools.getPoints(this)
                		+ application.getResources().getString(R.string.msg_points3)
                		)
                .setPositiveButton(R.string.confirm,
                		new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								AppConnect AD = null;
								try{
									AD = AppConnect.getInstance(
										"WAPS_APP_ID_PLACEHOLDER",
										application.getWAPS_PID(), Main.this);
									AD.showOffers(Main.this);
								} catch (Exception e) {
									e.printStackTrace();
					                Toast.makeText(Main.this,
					                		R.string.toast_openad_fail, Toast.LENGTH_SHORT)
					                     .show();
								}
							}
						});
				AlertDialog dlgBuy = builder.create();
				dlgBuy.show();
			}
			else{
			    Intent intent_bucket = new Intent();
			    intent_bucket.setClass(this, TimeBucket.class);
			    startActivity(intent_bucket);
			}
			
			break;
		case R.id.btn_switch:
			// Stopping is refused with a toast while getRunIndex is above 0, and starting needs at
			// least one usable sensor; both actions go through the bound service and are skipped
			// while it is null.
			if (application.isDogRunning()) { // 停止运行

				if (application.getRunIndex() > 0) {
					Toast.makeText(this, R.string.toast_holdrunning,
							Toast.LENGTH_LONG).show();
				} else {
					// 连接服务，停止到后台运行
					if (application.getBoundService() != null) {
						application.getBoundService().StopDog();
					}
				}
			} else {
				// 检测支持情况
				if (!CheckSensor()) { // 不支持
					Toast.makeText(this, R.string.toast_sensor_unspport,
							Toast.LENGTH_LONG).show();
				} else {
					// 连接服务，启动开始运行
					if (application.getBoundService() != null) {
						application.getBoundService().StartDog();
					}
				}
			}

			break;
		default:
			break;
		}

	}
}
