/*
 * Shows the user's driving licences in a swipeable list backed by PersonService, and lets the user
 * add, delete and query them. initData builds the adapter around arrayLicenseInfos, which every
 * later step shares: loadData and saveDataToServer refill it from the server, and deleteLicense
 * removes one entry. Each server call runs inside mProgressDlg.showDialog, with the service call
 * in doInBackground and the list and view changes in onMainExecute. The add and delete dialogs are
 * both kept in mDlg, which their success callbacks close.
 */
package com.obvotix.page.person;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.obvotix.adapter.PersonLicenseMgrAdapter;
import com.obvotix.entity.LicenseInfo;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.utils.Utility;

import java.util.ArrayList;

public class PersonLicenseMgrActivity extends BaseActivity {

	SwipeMenuListView lvlicense;
	PersonService personService;
	ArrayList<LicenseInfo> arrayLicenseInfos;
	PersonLicenseMgrAdapter adapterPersonLicense;

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_person_licensemgr);
	}

	Button btnlicense_add;
	/**
	 * Holds the add or delete dialog opened most recently; the success callbacks in
	 * saveDataToServer and deleteLicense dismiss whatever it refers to when they run.
	 */
	Dialog mDlg;

	@Override
	public void initConrol() {
		setStatusTitle("驾证管理");
		lvlicense = (SwipeMenuListView) findViewById(R.id.lvlicense);
		lvlicense.setOnItemClickListener(lvlicense_onItemClicked());

		btnlicense_add = findButtonViewById(R.id.btnlicense_add);
		btnlicense_add.setOnClickListener(btnlicense_add_onClicked());
		setOnReload(txvreload_onClicked());
	}

	@Override
	public void initData() {
		personService = new PersonService();
		arrayLicenseInfos = new ArrayList<LicenseInfo>();
		adapterPersonLicense = new PersonLicenseMgrAdapter(mCtx, arrayLicenseInfos);
		// Depends on lvlicense having been found in initConrol, so initConrol must have run before
		// this method.
		lvlicense.setAdapter(adapterPersonLicense);
		loadData();
		createSwipMenu();
	}

	/**
	 * 创建滑动菜单按钮
	 */
	private void createSwipMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {

				// One red delete button per row, 90 dp converted to pixels for the screen density;
				// it is the only item, so it has menu index 0.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xf9, 0x3f, 0x25)));
				deleteItem.setWidth(Utility.dip2px(mCtx, 90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		lvlicense.setMenuCreator(creator);
		lvlicense.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {

				// Index 0 is the delete button added above; any other index is ignored.
				switch (index) {

				case 0:
					deleteLicense(position);
					break;
				default:
					break;
				}
			}
		});

		// set SwipeListener
		lvlicense.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});
	}

	/**
	 * 点击驾证信息进行驾驶扣分查询事件
	 */
	private AdapterView.OnItemClickListener lvlicense_onItemClicked() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// Looks up the licence by the row id the adapter reports, not by position, then
				// queries its driving record.
				LicenseInfo li = arrayLicenseInfos.get((int) arg3);
				onQueryJSSJ(li);
			}
		};
	}

	/**
	 * 点击重新加载的时候获取数据
	 */
	private View.OnClickListener txvreload_onClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setReloadBarVisibily(View.GONE);
				loadData();
			}
		};
	}

	/**
	 * 删除服务器上相关的驾证信息 由用户自己决定删除的内容
	 */
	private void deleteLicense(final int nPosition) {

		mDlg = Utility.showMessage(mCtx, "确定要删除该驾照信息？", new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mProgressDlg.showDialog(new EventsInProgressDlg() {

					// The licence is read when this handler object is built, that is when the user
					// confirms, so the id sent to the server belongs to the entry at nPosition at
					// that moment.
					LicenseInfo li = arrayLicenseInfos.get(nPosition);

					@Override
					public Object doInBackground(String... arg0) {
						return personService.deleteLicenseInfo(li.Id);
					}

					@Override
					public void onMainExecute(Object result) {
						boolean bRet = Utility.getSafeBoolean(result);
						if (bRet) {
							// Only on success: the same position is dropped from the local list
							// and the adapter is set again so the row disappears, then the confirm
							// dialog closes; on failure the dialog stays open and an error message
							// is shown.
							arrayLicenseInfos.remove(nPosition);
							lvlicense.setAdapter(adapterPersonLicense);
							mDlg.dismiss();
						} else
							Utility.showMessage(mCtx, "删除失败");
					}
				});

			}
		}, true);
	}

	/**
	 * 点击添加按钮事件，
	 */
	private View.OnClickListener btnlicense_add_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				View viewAdd = LayoutInflater.from(mCtx).inflate(R.layout.item_person_licenseadd, null);
				final EditText edtperson_license_xm = (EditText) viewAdd.findViewById(R.id.edtperson_license_xm);
				final EditText edtperson_license_dabh = (EditText) viewAdd.findViewById(R.id.edtperson_license_dabh);
				mDlg = Utility.showMessage(mCtx, "添加驾证", viewAdd, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String szName = edtperson_license_xm.getText().toString();
						String szDabh = edtperson_license_dabh.getText().toString();

						// The name is checked before the archive number, so only the first empty
						// field is reported and the dialog stays open for correction.
						if (TextUtils.isEmpty(szName)) {
							Utility.ToastMake(mCtx, "请输入持证人姓名");
						} else if (TextUtils.isEmpty(szDabh)) {
							Utility.ToastMake(mCtx, "请输入档案编号");
						} else {
							saveDataToServer(szName, szDabh);
						}
					}
				}, true);
			}
		};
	}

	/**
	 * 获取服务器数据
	 */
	private void loadData() {
		mProgressDlg.showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... arg0) {

				return personService.getLicenseInfo();
			}

			@Override
			public void onMainExecute(Object result) {
				if (result instanceof ArrayList) {

					ArrayList<LicenseInfo> arrInfos = (ArrayList<LicenseInfo>) result;

					// Results replace the list; a non-list result, such as a failed request,
					// leaves the list as it was and shows the reload bar.
					arrayLicenseInfos.clear();
					arrayLicenseInfos.addAll(arrInfos);
					adapterPersonLicense.notifyDataSetChanged();
				} else {
					setReloadBarVisibily(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * 保存数据到服务器
	 * 
	 * @param szName
	 *            姓名
	 * @param szDabh
	 *            档案编号
	 */
	private void saveDataToServer(final String szName, final String szDabh) {
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... arg0) {

				// Adding and refetching happen in one background step, so the list shown after
				// success already holds the new licence; a failed add returns the string "false",
				// which is not a list.
				boolean bResult = personService.addLicenseInfo(szName, szDabh);
				if (bResult) {
					return personService.getLicenseInfo();
				}
				return "false";
			}

			@Override
			public void onMainExecute(Object result) {
				// A null result can only come from the refetch; it shows the reload bar and leaves
				// the add dialog open, while the "false" string from a failed add falls through to
				// the failure message below.
				if (result == null) {
					setReloadBarVisibily(View.VISIBLE);
				} else {
					if (result instanceof ArrayList) {
						Utility.ToastMake(mCtx, "添加成功");
						arrayLicenseInfos.clear();
						@SuppressWarnings("unchecked")
						ArrayList<LicenseInfo> arrInfos = (ArrayList<LicenseInfo>) result;
						arrayLicenseInfos.addAll(arrInfos);
						// Setting the adapter again redraws the list with the replaced contents
						// before the add dialog is closed.
						lvlicense.setAdapter(adapterPersonLicense);
						mDlg.dismiss();
					} else {
						Utility.showMessage(mCtx, "添加失败");
					}
				}
			}
		});
	}

	/**
	 * 点击驾照查询当前驾照未交罚款
	 */
	private void onQuery(final LicenseInfo li) {
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... arg0) {

				return personService.queryLicenseIllege(li.Id);
			}

			@Override
			public void onMainExecute(Object result) {
				// Whatever the service returns is turned into text and shown as is, with no check
				// for success.
				String szMsg = Utility.getSafeString(result);
				Utility.showMessage(mCtx, szMsg);
			}
		});
	}
	
	/**
	 * 点击查询当前驾照的驾驶信息
	 */
	private void onQueryJSSJ(final LicenseInfo li) {
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... arg0) {

				return personService.queryJSInfo(li.Id);
			}

			@Override
			public void onMainExecute(Object result) {
				String szMsg = Utility.getSafeString(result);
				
				// The fixed no-information text uses the default message layout; any other reply
				// is shown left-aligned.
				if( szMsg.equals("未查询到相关信息"))
					Utility.showMessage(mCtx, szMsg);
				else
					Utility.showMessage(mCtx, szMsg,Gravity.LEFT);
			}
		});
	}
}
