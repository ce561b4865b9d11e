/*
 * Adapter for a user's vehicle list. Each car becomes a detail row, and an entry whose id is "new"
 * becomes an add-car button. Tapping a car row opens a circular menu dialog whose four items query
 * violations, edit the car, delete it, or show the inspection time. Background work runs through
 * ProgressDlg callbacks, and results either show a message or start an activity for result, so the
 * context passed in must be an Activity. The menu, confirmation and ticket-input dialogs are kept
 * in fields so that callbacks can close them after the service replies.
 */
package com.obvotix.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.CodeName;
import com.obvotix.entity.ConstValue;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.extend.CircleMenuLayout;
import com.obvotix.page.person.PersonAddCarActivity;
import com.obvotix.page.server.ServerWfcxDetailActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.services.ServerService;
import com.obvotix.utils.ProgressDlg;
import com.obvotix.utils.Utility;

import java.util.ArrayList;

//车辆管理
public class PersonCarMgrAdapter extends NewBaseAdapter {
	/**
	 * Backing list shared with the caller; deleteCar removes entries from it directly, so the
	 * caller's list changes too.
	 */
	ArrayList<CarInfo> arrayCars;
	/**
	 * Hides the base class field of the same name; both end up holding the constructor's context,
	 * the base one through setInflater.
	 */
	Context mCtx;
	Dialog mDlg;// 弹出对话框
	/**
	 * Menu labels, paired by index with mItemImgs and with the switch cases in showCirMenu: 0
	 * violation query, 1 edit info, 2 delete car, 3 inspection time.
	 */
	private String[] mItemTexts = new String[] { "违法查询", "信息修改", "删除车辆",
			"检审时间"  };
	private int[] mItemImgs = new int[] { R.drawable.person_car_menu_wfcx,
			R.drawable.person_car_menu_clxg, R.drawable.person_car_menu_sc,
			R.drawable.person_carmgr_cl_time };
	/**
	 * Menu of the most recently tapped car; queryCarIllegals, deleteCar and updateCar close it.
	 */
	Dialog dlgCircle;
	ServerService serverService;
	PersonService personService;
	ProgressDlg mProgressDlg;
	ArrayList<CodeName> arrayCodeNames;// 车辆类型列表
	Dialog mDlgXC;// 现场罚单输入框
	/**
	 * Member icon set on rows of member cars.
	 */
	Drawable drawVipCar;
	Drawable drawNoVipCar;

	public PersonCarMgrAdapter(Context ctx, ArrayList<CarInfo> arrayCars) {
		this.mCtx = ctx;
		this.arrayCars=arrayCars;
		this.serverService = new ServerService();
		this.personService=new PersonService();
		this.mProgressDlg = new ProgressDlg(mCtx);
		// Car type codes and names are fetched once here, so rows rendered later look names up
		// locally.
		this.arrayCodeNames = serverService.queryCarType();
		this.drawVipCar=ctx.getResources().getDrawable(R.drawable.person_carmgr_carvip);
		this.drawNoVipCar=ctx.getResources().getDrawable(R.drawable.person_carmgr_carnovip);
		// Must run before any getView(int) call, since the base inflater is null until then.
		setInflater(mCtx);
	}
	
	@Override
	public int getCount() {
		return arrayCars.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayCars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CarInfo carInfo = arrayCars.get(position);
		View v = null;
		// A car id of "new" marks the placeholder entry, which renders as the add-car button
		// instead of car details.
		if (carInfo.szCarId.equals("new")) {
			v = getView(R.layout.item_person_carmgr_add);
			LinearLayout llperson_item_carmgr_add = (LinearLayout) v
					.findViewById(R.id.llperson_item_carmgr_add);
			llperson_item_carmgr_add.setOnClickListener(llperson_item_carmgr_add_onClicked());
		} else {
			// The row is inflated afresh on every call, and the getXxxById helpers below read from
			// this just-inflated view, so they must come after this line.
			v = getView(R.layout.item_person_carmgr);
			ViewHolder vh;
			if (v.getTag() == null) {
				vh = new ViewHolder();
				vh.llperson_item_car = getLinearLayoutViewById(R.id.llperson_item_car);
				vh.llperson_item_car.setOnClickListener(llperson_item_car_onClicked());
				// The row's CarInfo is stored as the tag so the shared click listener can tell
				// which car was tapped.
				vh.llperson_item_car.setTag(carInfo);
				vh.txvperson_item_car_cph = getTextViewById(R.id.txvperson_item_car_cph);
				vh.txvperson_item_car_cllx = getTextViewById(R.id.txvperson_item_car_cllx);
				vh.txvperson_item_car_wfsl = getTextViewById(R.id.txvperson_item_car_wfsl);
				vh.txvperson_item_car_syzlx = getTextViewById(R.id.txvperson_item_car_syzlx);
				vh.txvperson_item_car_syzmc = getTextViewById(R.id.txvperson_item_car_syzmc);
				vh.txvperson_item_car_clsbm = getTextViewById(R.id.txvperson_item_car_clsbm);
				vh.txvperson_item_car_sfzh = getTextViewById(R.id.txvperson_item_car_sfzh);
				vh.txvperson_item_car_xh = getTextViewById(R.id.txvperson_item_car_xh);
				vh.imgperson_item_car_vip = getImageViewById(R.id.imgperson_item_car_vip);
				vh.txvperson_item_car_enddatedesc = getTextViewById(R.id.txvperson_item_car_enddatedesc);
				vh.txvperson_item_car_enddate = getTextViewById(R.id.txvperson_item_car_enddate);
				v.setTag(vh);
			} else {
				vh = (ViewHolder) v.getTag();
			}
			vh.txvperson_item_car_cph.setText(carInfo.getFullCarNum());
			vh.txvperson_item_car_cllx.setText(getCarTypeNameByCarCode(carInfo.szCarType));
			vh.txvperson_item_car_wfsl.setText(carInfo.szIllegeCount);
			// Owner type "1" shows as individual; any other value shows as organization.
			vh.txvperson_item_car_syzlx.setText(carInfo.szOwnerType.equals("1")
					? "个人" : "机构");
			vh.txvperson_item_car_syzmc.setText(carInfo.szOwnerName);
			vh.txvperson_item_car_clsbm.setText(carInfo.getSafeCarVin());
			vh.txvperson_item_car_sfzh.setText(carInfo.getSafeIdCard());
			// Row numbers are 1-based: position 0 shows 1.
			vh.txvperson_item_car_xh.setText((position + 1) + "");
			// Only member cars get the end date and the member icon; other rows keep the layout's
			// own visibility and image.
			if(carInfo.isVipCar()){
				vh.txvperson_item_car_enddate.setVisibility(View.VISIBLE);
				vh.txvperson_item_car_enddatedesc.setVisibility(View.VISIBLE);
				vh.txvperson_item_car_enddate.setText(carInfo.szEndDate);
				vh.imgperson_item_car_vip.setImageDrawable(drawVipCar);
			}
		}
		return v;
	}
	/**
	 * Caches the row's child views and is stored as the row's tag.
	 */
	class ViewHolder {
		LinearLayout llperson_item_car;
		TextView txvperson_item_car_xh;// 序号
		TextView txvperson_item_car_cph;// 车牌号
		TextView txvperson_item_car_cllx;// 车辆类型
		TextView txvperson_item_car_wfsl;// 违法数量
		TextView txvperson_item_car_syzlx;// 所有者类型
		TextView txvperson_item_car_syzmc;// 所有者名称
		TextView txvperson_item_car_clsbm;// 车辆识别码
		TextView txvperson_item_car_sfzh;// 身份证号
		ImageView imgperson_item_car_vip;//是否会员
		TextView txvperson_item_car_enddatedesc;//会员结束日期说明
		TextView txvperson_item_car_enddate;//会员结束文本
	}
	private View.OnClickListener llperson_item_car_onClicked() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on views whose tag is not a CarInfo are ignored.
				if (v.getTag() instanceof CarInfo) {
					CarInfo carInfo = (CarInfo) v.getTag();
					showCirMenu(carInfo);
				}
			}
		};
	}


	/**
	 * 功能：显示软件圆形菜单
	 */
	private void showCirMenu(final CarInfo carInfo) {
		// A new dialog is built on each tap and replaces the previous one in dlgCircle, so later
		// dismiss calls reach only the newest menu.
		dlgCircle = new Dialog(mCtx, R.style.style_dlg_menu);
		// This also replaces the base class's current view with the menu layout.
		View vCir = getView(R.layout.item_menu_carmgr);
		dlgCircle.setContentView(vCir);
		// 圆盘菜单
		CircleMenuLayout circleMenuLayout = (CircleMenuLayout) vCir
				.findViewById(R.id.id_menulayout);
		circleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts);
		circleMenuLayout.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {
							@Override
							public void itemClick(View view, int pos) {
								// pos indexes mItemTexts and mItemImgs.
								switch (pos) {
								case 0:// 查询违法记录 
									queryCarIllegals(carInfo);
									break;
								case 1:// 修改车辆
									updateCar(carInfo);
									break;
								case 2:// 删除
									deleteCar(carInfo);
									break;
								case 3:// 检审时间
									queryCarJSSJ(carInfo);
									break;
								default:
									break;
								}
							}

							@Override
							public void itemCenterClick(View view) {
							}
						});
		TextView txvitemmenu_carmgr_cararea = (TextView) vCir
				.findViewById(R.id.txvitemmenu_carmgr_cararea);
		TextView txvitemmenu_carmgr_carcp = (TextView) vCir
				.findViewById(R.id.txvitemmenu_carmgr_carcp);
		// The header shows the region and the plate number separately.
		txvitemmenu_carmgr_cararea.setText(carInfo.szCarArea);
		txvitemmenu_carmgr_carcp.setText(carInfo.szCarNum);
		dlgCircle.show();
	}
	/**************************************************************
	 *功能说明：查询违法详情 *
	 *************************************************************/
	private void queryCarIllegals(final CarInfo carInfo) {
		// The service query runs in doInBackground, and its result is handled in onMainExecute.
		mProgressDlg.showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... params) {
				return serverService.queryCarIllegal(
						carInfo.getFullCarNum(), carInfo.szCarType,
						carInfo.szCarVin);
			}

			@Override
			public void onMainExecute(Object result) {
				// A list result counts as success; anything else shows the service's ERROR_MSG. An
				// empty list only shows a no-violations message, while a non-empty one opens the
				// detail screen with the list, the full plate number and the car.
				if (result instanceof ArrayList<?>) {
					ArrayList<CarIllegal> arrayCarIllegals = (ArrayList<CarIllegal>) result;
					if (arrayCarIllegals.size() == 0) {
						Utility.showMessage(mCtx, "---未查询到违章信息---");
					} else {
						Intent intent = new Intent(mCtx,
								ServerWfcxDetailActivity.class);
						intent.putExtra("arrayCarIllegals", arrayCarIllegals);
						intent.putExtra("carNum", carInfo.getFullCarNum());
						intent.putExtra("carInfo", carInfo);
						((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_QUERY_ZZJF);
					}
				} else {
					Utility.showMessage(mCtx, serverService.ERROR_MSG);
				}
				// The menu closes whatever the outcome.
				dlgCircle.dismiss();
			}
		});
	}

	private void deleteCar(final CarInfo carInfo) {
		// Member cars cannot be deleted; other cars need confirmation first.
		if (carInfo.isVipCar()) {
			Utility.showMessage(mCtx, "该车辆已经缴纳过会员费，不允许删除");
		} else {
			mDlg = Utility.showMessage(mCtx, "警告:删除后不能恢复，确定要删除该车辆？",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mProgressDlg.showDialog(new EventsInProgressDlg() {
								@Override
								public Object doInBackground(String... params) {
									return personService.deleteCar(carInfo.szCarId);
								}

								@Override
								public void onMainExecute(Object result) {
									// An empty reply counts as a service error. "success" removes
									// the car locally, refreshes the list and closes the menu, and
									// any other text is shown as the reply. The confirmation
									// dialog closes in every case.
									String szRet = Utility.getSafeString(result);
									if (TextUtils.isEmpty(szRet)) {
										Utility.showMessage(mCtx,personService.ERROR_MSG);
									} else if (szRet.equals("success")) {
										Utility.ToastMake(mCtx, "删除成功");
										arrayCars.remove(carInfo);
										notifyDataSetChanged();
										dlgCircle.dismiss();
									} else {
										Utility.showMessage(mCtx, szRet);
									}
									mDlg.dismiss();
								}
							});// end mprog
						}
					});
		}
	}

	private void updateCar(CarInfo carInfo) {
		// Member cars cannot be edited. Other cars close the menu and open the add-car screen
		// prefilled with this car, under the same request code used for adding a new car.
		if (carInfo.isVipCar()) {
			Utility.showMessage(mCtx, "该车辆已经缴纳过会员费，不允许再修改");
		} else {
			dlgCircle.dismiss();
			Intent intent = new Intent(mCtx, PersonAddCarActivity.class);
			intent.putExtra("carInfo", carInfo);
			((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_BINDING_CAR);
		}
	}
	
	/**************************************************************
	 *功能说明： 检审时间 *
	 *************************************************************/
	private void queryCarJSSJ(final CarInfo carInfo) {
		mProgressDlg.showDialog(new EventsInProgressDlg() {
			@Override
			public Object doInBackground(String... params) {
				return personService.queryCarJSSJ(carInfo);
			}

			@Override
			public void onMainExecute(Object result) {
				// Whatever text the service returns is shown as it is; unlike the other menu
				// actions, this leaves the circle menu open.
				String szResult = Utility.getSafeString(result);
				Utility.showMessage(mCtx, szResult);
			}
		});
	}
	/**
	 * Asks for an on-site ticket number in an input dialog and, when confirmed, passes it with the
	 * car to queryXcfd.
	 */
	private void showXcfd(final CarInfo carInfo) {
		View vCx = getView(R.layout.item_single_txtinput);
		final EditText edtperson_xcfd = (EditText) vCx
				.findViewById(R.id.edtperson_xcfd);
		mDlgXC = Utility.showMessage(mCtx, "现场罚单", vCx, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryXcfd(edtperson_xcfd.getText().toString(), carInfo);
			}
		}, true);
	}
	/**************************************************************
	 *功能说明： 获取现场罚单 *
	 *************************************************************/
	private void queryXcfd(final String szJDSBH, final CarInfo carInfo) {
		// An empty number only shows a toast and leaves the input dialog open for another try.
		if (TextUtils.isEmpty(szJDSBH)) {
			Utility.ToastMake(mCtx, "请输入现场罚单编号");
		} else {
			mProgressDlg.showDialog(new EventsInProgressDlg() {
				@Override
				public Object doInBackground(String... params) {
					return personService.queryXcfd(szJDSBH, carInfo);
				}

				@Override
				public void onMainExecute(Object result) {
					// Handled as in queryCarIllegals, except that errors come from personService
					// and the input dialog closes instead of the menu.
					if (result instanceof ArrayList<?>) {
						ArrayList<CarIllegal> arrayCarIllegals = (ArrayList<CarIllegal>) result;
						if (arrayCarIllegals.size() == 0) {
							Utility.showMessage(mCtx, "---未查询到违章信息---");
						} else {
							Intent intent = new Intent(mCtx,
									ServerWfcxDetailActivity.class);
							intent.putExtra("arrayCarIllegals",
									arrayCarIllegals);
							intent.putExtra("carNum", carInfo.getFullCarNum());
							intent.putExtra("carInfo", carInfo);
							((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_QUERY_ZZJF);
						}
					} else {
						Utility.showMessage(mCtx, personService.ERROR_MSG);
					}
					mDlgXC.dismiss();
				}
			});
		}
	}
	/**************************************************************
	 *功能说明： 获取车辆类型名称 *
	 *************************************************************/
	private String getCarTypeNameByCarCode(String szCode) {
		// Linear search that returns the first matching name; an unknown code yields an empty
		// string.
		for (CodeName cn : arrayCodeNames) {
			if (cn.szCode.equals(szCode))
				return cn.szName;
		}
		return "";
	}
	private android.view.View.OnClickListener llperson_item_carmgr_add_onClicked() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The +1 counts the add entry held in the list. With a limit of 3, a list of three
				// cars plus that entry has size 4 and blocks adding.
				if (GlobalSetting.nAllowBindCarNum + 1 == arrayCars
						.size()) {
					Utility.showMessage(mCtx,"已达到一个用户能绑定车辆的最大值,不允许再添加车辆.");
				} else {
					// Opens the add-car screen with no car extra, sharing the RQ_BINDING_CAR
					// request code with editing.
					Intent intent = new Intent(mCtx,
							PersonAddCarActivity.class);
					((Activity) mCtx).startActivityForResult(intent, ConstValue.RQ_BINDING_CAR);
				}
			}
		};
	}
}
