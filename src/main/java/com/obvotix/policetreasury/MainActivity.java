/*
 * Hosts four tabs. Each tab is a TextView tagged with a number from 1 to 4 and paired with a
 * fragment. At startup it opens the database and wires the tabs. It then loads the normal and
 * pressed icons and adds all four fragments, hidden, in a single transaction before showing the
 * warning tab. Each tab click goes through resetTabStatus, which sets every tab back to normal and
 * then picks the pressed icon and fragment from the tag. showSelectFragment hides the fragment
 * kept in lastFragment and shows the new one. It also starts a background auto-login from the
 * saved credentials and a version check. Back must be pressed twice within two seconds to exit.
 */
package com.obvotix.policetreasury;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotix.mainfragment.PersonFragment;
import com.obvotix.mainfragment.ServerFragment;
import com.obvotix.mainfragment.SettingFragment;
import com.obvotix.mainfragment.WarningFragment;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.utils.DownloadNewSoft;
import com.obvotix.utils.ImageLoadingUtils;
import com.obvotix.utils.Utility;

public class MainActivity extends FragmentActivity {

	private Context mCtx;
	// 4个tab选项卡
	private TextView txvmain_tab_warning;
	private TextView txvmain_tab_server;
	private TextView txvmain_tab_person;
	private TextView txvmain_tab_setting;

	/**
	 * These numbers are stored as view tags and matched in the switch in resetTabStatus, so the
	 * two must stay in step.
	 */
	final int TAB_WARNING = 1;
	final int TAB_SERVER = 2;
	final int TAB_PERSON = 3;
	final int TAB_SETTING = 4;
	// 管理fragment
	WarningFragment warningFragment;
	ServerFragment serverFragment;
	PersonFragment personFragment;
	SettingFragment settingFragment;

	// 管理fragment
	Fragment lastFragment;

	// 4个tab图标
	private Drawable draw_tab_warning_normal;
	private Drawable draw_tab_warning_pressed;
	private Drawable draw_tab_server_normal;
	private Drawable draw_tab_server_pressed;
	private Drawable draw_tab_person_normal;
	private Drawable draw_tab_person_pressed;
	private Drawable draw_tab_setting_normal;
	private Drawable draw_tab_setting_pressed;

	Intent mIntent;
	/**
	 * Time of the last back press; starting at 0 means the first press always gets the toast.
	 */
	long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mCtx = this;

		initDB();
		initControl();
		initData();

		ImageLoadingUtils.init(mCtx);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void initControl() {
		// 取出4个tab的显示图
		txvmain_tab_warning = (TextView) findViewById(R.id.txvmain_warning);
		txvmain_tab_warning.setTag(TAB_WARNING);
		txvmain_tab_warning.setOnClickListener(txvmain_tab_onClicked());

		txvmain_tab_server = (TextView) findViewById(R.id.txvmain_server);
		txvmain_tab_server.setTag(TAB_SERVER);
		txvmain_tab_server.setOnClickListener(txvmain_tab_onClicked());

		txvmain_tab_person = (TextView) findViewById(R.id.txvmain_person);
		txvmain_tab_person.setTag(TAB_PERSON);
		txvmain_tab_person.setOnClickListener(txvmain_tab_onClicked());

		txvmain_tab_setting = (TextView) findViewById(R.id.txvmain_setting);
		txvmain_tab_setting.setTag(TAB_SETTING);
		txvmain_tab_setting.setOnClickListener(txvmain_tab_onClicked());

		mIntent = this.getIntent();
	}

	private void initData() {
		draw_tab_warning_normal = getDrawableByRsid(R.drawable.tab_warning_normal);
		draw_tab_warning_pressed = getDrawableByRsid(R.drawable.tab_warning_pressed);
		draw_tab_server_normal = getDrawableByRsid(R.drawable.tab_server_normal);
		draw_tab_server_pressed = getDrawableByRsid(R.drawable.tab_server_pressed);
		draw_tab_person_normal = getDrawableByRsid(R.drawable.tab_person_normal);
		draw_tab_person_pressed = getDrawableByRsid(R.drawable.tab_person_pressed);
		draw_tab_setting_normal = getDrawableByRsid(R.drawable.tab_setting_normal);
		draw_tab_setting_pressed = getDrawableByRsid(R.drawable.tab_setting_pressed);

		setDrawableBounds(draw_tab_warning_normal);
		setDrawableBounds(draw_tab_warning_pressed);
		setDrawableBounds(draw_tab_server_normal);
		setDrawableBounds(draw_tab_server_pressed);
		setDrawableBounds(draw_tab_person_normal);
		setDrawableBounds(draw_tab_person_pressed);
		setDrawableBounds(draw_tab_setting_normal);
		setDrawableBounds(draw_tab_setting_pressed);

		// 初始化四个fragment
		warningFragment = new WarningFragment();
		serverFragment = new ServerFragment();
		personFragment = new PersonFragment();
		settingFragment = new SettingFragment();
		// All fragments are attached before the first showSelectFragment call, so later tab
		// switches only hide and show and never add.
		addAllFragment();

		// 默认选中项.
		setSelected(txvmain_tab_warning, draw_tab_warning_pressed);
		showSelectFragment(warningFragment);

		// Published so other screens can reach this activity through GlobalSetting.
		GlobalSetting.activityMain = this; // 方便其他窗体使用
		login();
		initOutData();
	}

	private void initOutData() {
		DownloadNewSoft.downloadVersion(mCtx, "", "", "", false);

	}

	/**
	 * Reads the saved login name and password and tries a login only when the password is
	 * non-empty. The result is stored in GlobalSetting.user from a new thread with no callback, so
	 * user stays null until that thread finishes; the person tab checks for that.
	 */
	private void login() {
		final PersonService personService = new PersonService();
		final String szLoginName = personService.getParamValue("LoginName");
		final String szLoginPwd = personService.getParamValue("LoginPwd");
		if (!TextUtils.isEmpty(szLoginPwd)) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					GlobalSetting.user = personService.login(mCtx, szLoginName,
							szLoginPwd);
				}
			});
			thread.start();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Worked case: with exitTime 0, a press at 10000 ms differs by more than 2000, so it shows
		// the toast and stores 10000. A press at 11500 differs by 1500 and exits. A press at 12500
		// would show the toast again. Back always returns true, so the default finish never runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(mCtx, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	private void initDB() {
		GlobalSetting.dbMgr = Utility.loadedDB(this, GlobalSetting.DATABASENAME);
	}

	private Drawable getDrawableByRsid(int rsid) {
		return getResources().getDrawable(rsid);
	}

	private int getColorByRsid(int rsid) {
		return getResources().getColor(rsid);
	}

	/**
	 * Bounds are set to the drawable's minimum size, starting at the top-left.
	 */
	private void setDrawableBounds(Drawable drawable) {
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
	}

	/**
	 * A new listener is made for each tab, and every one of them hands the clicked view to
	 * resetTabStatus.
	 */
	private View.OnClickListener txvmain_tab_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetTabStatus(v);
			}
		};
	}

	private void setTabToNormalStatus(TextView txv, Drawable drawable) {
		txv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		txv.setTextColor(getColorByRsid(R.color.light_black));
	}

	/**
	 * Views that are not TextViews are ignored. A TextView with no tag only gets an error toast
	 * and leaves the tab state unchanged.
	 */
	private void resetTabStatus(View v) {
		if (v instanceof TextView) {
			if (v.getTag() != null) {
				// 首先全部 默认全部赋值成未选中
				setTabToNormalStatus(txvmain_tab_warning,
						draw_tab_warning_normal);
				setTabToNormalStatus(txvmain_tab_server, draw_tab_server_normal);
				setTabToNormalStatus(txvmain_tab_person, draw_tab_person_normal);
				setTabToNormalStatus(txvmain_tab_setting,
						draw_tab_setting_normal);

				// 接着，选中某项
				int nTabID = Utility.getSafeInt32(v.getTag());
				Drawable draw = null;
				// A tag outside 1 to 4 leaves draw null and the shown fragment unchanged, so the
				// clicked tab gets the selected colour but no top icon.
				switch (nTabID) {
				case TAB_WARNING:
					draw = draw_tab_warning_pressed;
					showSelectFragment(warningFragment);
					break;
				case TAB_SERVER:
					draw = draw_tab_server_pressed;
					showSelectFragment(serverFragment);
					break;
				case TAB_PERSON:
					draw = draw_tab_person_pressed;
					showSelectFragment(personFragment);
					// The person fragment is refreshed only once the background login has set a
					// user.
					if (GlobalSetting.user!= null) {
						personFragment.onLoginSuccess();
					}
					break;
				case TAB_SETTING:
					draw = draw_tab_setting_pressed;
					showSelectFragment(settingFragment);
					// Opening the settings tab refreshes it through setNewSoftVis each time.
					settingFragment.setNewSoftVis();
					break;

				}
				TextView txv = (TextView) v;
				setSelected(txv, draw);
			} else {
				Utility.ToastMake(mCtx, "tab show error!");
			}
		}
	}

	private void setSelected(TextView txv, Drawable drawable) {
		txv.setTextColor(getColorByRsid(R.color.main_tab_selected));
		// 填充tab
		txv.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
	}

	private void addAllFragment() {
		FragmentManager frgMgr = this.getSupportFragmentManager();
		FragmentTransaction transaction = frgMgr.beginTransaction();

		transaction.add(R.id.fragmentmain_content, warningFragment);
		transaction.add(R.id.fragmentmain_content, serverFragment);
		transaction.add(R.id.fragmentmain_content, personFragment);
		transaction.add(R.id.fragmentmain_content, settingFragment);

		// 默认无法使用这个标签
		transaction.hide(warningFragment);
		transaction.hide(serverFragment);
		transaction.hide(personFragment);
		transaction.hide(settingFragment);
		transaction.commit();
	}

	// 隐藏最后的，显示选中的
	private void showSelectFragment(Fragment fragment) {
		FragmentManager frgMgr = this.getSupportFragmentManager();
		FragmentTransaction transaction = frgMgr.beginTransaction();
		// 为了防止 第一次选中一个人使用该方法时,最后发现lastFragment为空
		if (lastFragment != null) {
			transaction.hide(lastFragment);
		}
		transaction.show(fragment);
		// Does not throw if it runs after the activity state is saved, but then the change can be
		// lost on restore.
		transaction.commitAllowingStateLoss();
		// This is updated even when the same fragment is chosen again; that case hides and shows
		// it in one transaction.
		lastFragment = fragment;
	}

	/**
	 * resetTabStatus already shows personFragment, so the next call hides and shows that same
	 * fragment once more.
	 */
	public void setPersonSelected() {
		resetTabStatus(txvmain_tab_person);
		showSelectFragment(personFragment);
	}
}
