/*
 * Shows a car's traffic violation fines in a checkable list and pays the checked ones through
 * WeChat, Alipay or UnionPay. A car that is not VIP must first pay a 60-yuan membership fee
 * instead. A button click checks the selection, then payforWaySelected opens a method chooser
 * whose confirmation reaches payforConfirm, which adds a surcharge and hands off to one payer.
 * Fields szSelectedIds and mPayforTypeEnum carry the selection and payment type across these steps
 * and into the success handler. Alipay reports success by callback, WeChat through a global flag
 * checked in onResume, and UnionPay by a reload after its web page returns.
 */
package com.obvotix.page.server;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.obvotix.adapter.ServerWfcxDetailAdapter;
import com.obvotix.alipay.AliPayUtils;
import com.obvotix.alipay.AliPayUtils.PayforSuccess;
import com.obvotix.common.PayforTypeSelected;
import com.obvotix.entity.CarIllegal;
import com.obvotix.entity.CarInfo;
import com.obvotix.entity.PageTypeEnum;
import com.obvotix.entity.PayforTypeEnum;
import com.obvotix.entity.PayforWayEnum;
import com.obvotix.entity.User;
import com.obvotix.events.EventsInProgressDlg;
import com.obvotix.page.person.PersonCarMgrActivity;
import com.obvotix.policetreasury.BaseActivity;
import com.obvotix.policetreasury.GlobalSetting;
import com.obvotix.policingcollection.R;
import com.obvotix.services.PersonService;
import com.obvotix.services.ServerService;
import com.obvotix.utils.Utility;
import com.obvotix.wxpay.WeiXinPayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Both back paths return mCarInfo to the caller, so membership changes made here reach the
 * previous screen.
 */
@SuppressLint("DefaultLocale")
public class ServerWfcxDetailActivity extends BaseActivity {
	ListView lvserver_wfcx_detail;
	Button btnserver_wfcx_zzjf;
	LinearLayout lvserver_wfcx_tip;
	ServerWfcxDetailAdapter adapterServerWfcxDetail;
	ArrayList<CarIllegal> arrayCarIllegals;
	/**
	 * Comma-separated XH values of the checked fines, rebuilt on each pay click and read later by
	 * the payment calls and by the success handler to find the rows to remove.
	 */
	String szSelectedIds;
	PersonService personService;
	CarInfo mCarInfo;
	String szCarNum;
	/**
	 * Set just before the UnionPay web page opens, so the next onResume reloads data once and then
	 * clears it.
	 */
	boolean isEntryToYL_Pay;
	/**
	 * The last message dialog shown; its button listeners dismiss it through this field.
	 */
	Dialog mDlg;
	/**
	 * Payment type of the flow in progress, set in payforWaySelected and read by onResume and
	 * reloadData.
	 */
	PayforTypeEnum mPayforTypeEnum;
	IWXAPI wxApi;
	PayforTypeSelected payfor;
	ServerService serverService;

	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_server_wfcx_detail);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);

		// All three extras come from the launching screen; mCarInfo is null for an unbound car,
		// which the pay click turns into a redirect to car management.
		arrayCarIllegals = (ArrayList<CarIllegal>) mIntent
				.getSerializableExtra("arrayCarIllegals");
		szCarNum = mIntent.getStringExtra("carNum");
		mCarInfo = (CarInfo) mIntent.getSerializableExtra("carInfo");
		personService = new PersonService();
		serverService = new ServerService();
		isEntryToYL_Pay = false;
		wxApi = WXAPIFactory.createWXAPI(this, null);
	}

	@Override
	public void initConrol() {
		setStatusTitle("违法罚单 - " + szCarNum);

		lvserver_wfcx_detail = findListViewById(R.id.lvserver_wfcx_detail);
		btnserver_wfcx_zzjf = findButtonViewById(R.id.btnserver_wfcx_zzjf);
		btnserver_wfcx_zzjf.setOnClickListener(btnserver_wfcx_zzjf_onClicked());

		lvserver_wfcx_tip = findLinearLayoutViewById(R.id.lvserver_wfcx_tip);
		// Only VIP cars hide the tip; for non-VIP or unbound cars it stays visible.
		if (mCarInfo != null && mCarInfo.isVipCar()) {
			lvserver_wfcx_tip.setVisibility(View.GONE);
		}
	}

	@Override
	public void initData() {
		// The adapter shares arrayCarIllegals, so later removals and reloads need only
		// notifyDataSetChanged.
		adapterServerWfcxDetail = new ServerWfcxDetailAdapter(mCtx,
				arrayCarIllegals);
		lvserver_wfcx_detail.setAdapter(adapterServerWfcxDetail);
	}

	@Override
	public void onBackPressed() {
		// Returns mCarInfo with RESULT_OK, since its pay status and end date may have changed on
		// this screen.
		Intent data = new Intent();
		data.putExtra("carInfo", mCarInfo);
		setResult(RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	public void CommonBackClick(View v) {
		Intent data = new Intent();
		data.putExtra("carInfo", mCarInfo);
		setResult(RESULT_OK, data);
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// WeChat payment reports success through a global flag instead of a callback, so the
		// success handler runs here with the type saved by payforWaySelected.
		if (GlobalSetting.isWXPaySuccess) {
			onPayforSuccess().onPayforSuccess(mPayforTypeEnum);
		}

		// After returning from the UnionPay web page, the flag triggers one reload from the server
		// and is then cleared, so later resumes skip it.
		if (isEntryToYL_Pay) {
			reloadData();
			isEntryToYL_Pay = false;
		}
	}

	private OnClickListener btnserver_wfcx_zzjf_onClicked() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a logged-in user, the screen shows a login toast and closes with
				// RESULT_OK.
				if (GlobalSetting.user == null) {

					Utility.ToastMake(mCtx, "请先登录");
					setResult(RESULT_OK);
					ServerWfcxDetailActivity.this.finish();

				} else {

					// nSum totals the fines of checked rows in whole yuan.
					int nSum = 0;
					szSelectedIds = "";

					// 未绑定车辆
					if (mCarInfo == null) {

						// 判断用户是否可以绑定新车辆
						if (GlobalSetting.nAllowBindCarNum == 0)
							personService.queryAllowBindCarNum();

						// 跳转到车辆绑定页面
						Intent intent = new Intent(mCtx, PersonCarMgrActivity.class);
						mCtx.startActivity(intent);
						Utility.ToastMake(
								mCtx,
								"请选择已绑定车辆或添加新车辆，然后 查询违章 再点击自助缴罚");
						ServerWfcxDetailActivity.this.finish();
					} else {
						
						// 判断车辆的所属类型
						if(!TextUtils.isEmpty(mCarInfo.szOwnerType) && "2".equals(mCarInfo.szOwnerType)){
							
							Utility.ToastMake(mCtx, "【警世宝典】只能处理个人名下的车辆违章. 所属机构的不能处理!");
							return;
						}

						// 判断是否选中
						for (CarIllegal carIll : arrayCarIllegals) {
							// A single checked row rejected by isCanBeDo aborts the whole payment
							// with a dialog. For checked rows with FKJE 200 and 50 and XH A and B,
							// nSum becomes 250 and szSelectedIds becomes "A,B,".
							if (carIll.isChecked) {

								//判断能否处理
								if(!carIll.isCanBeDo()){
									Utility.showMessage(mCtx, "【警世宝典】只能处理云南省内,且单次扣分金额不大于12分，罚款金额不多于200元的违章\n当前选中存在不能处理的违章，请您取消不满足条件的违章");
									return;
								}								

								nSum += Utility.getSafeInt32(carIll.FKJE);
								szSelectedIds += carIll.XH + ",";
							}
						}

						// Stops when nothing is checked or every checked fine is zero. Past this
						// point at least one id was appended, so the trailing comma can be cut.
						if (nSum == 0) {

							Utility.ToastMake(mCtx, "请选中您要缴费且有罚款的罚单");
							return;
						}

						// Drops the trailing comma, turning "A,B," into "A,B".
						szSelectedIds = szSelectedIds.substring(0,
								szSelectedIds.length() - 1);
						
						// Copied into a final local so the anonymous dialog listeners below can
						// use it.
						final int nSum1=nSum;

						// 判断车辆是否是会员车辆，不是则弹出提示信息
						if (!mCarInfo.isVipCar()) {

							// On the promotion day matched against getDateNow, the user logs in
							// again in the background to refresh server time and promotion data
							// before the fee is chosen.
							if (Utility.getDateNow().equals("20151111")) {

								/* 双11当天重新登录,从服务器获取最新的时间和活动信息 */
								mProgressDlg.showDialog(new EventsInProgressDlg() {

									@Override
									public Object doInBackground(
											String... params) {
										return personService.login(mCtx,
												GlobalSetting.user.LoginUserName,
												GlobalSetting.user.UserPwd);
									}

									@Override
									public void onMainExecute(Object result) {
										// A null result means the login failed; otherwise only
										// ServerDT and Double11 are copied into the global user.
										if (result != null) {
											User user = (User) result;
											GlobalSetting.user.ServerDT = user.ServerDT;
											GlobalSetting.user.Double11 = user.Double11;

											// When isCanPayOne holds, the fines go straight to
											// payment without the membership fee; otherwise the
											// 60-yuan fee is offered.
											if (GlobalSetting.user
													.isCanPayOne()) {

												mDlg = Utility
														.showMessage(
																mCtx,
																"尊敬的用户,您的车辆不是VIP,双11当天可免车辆VIP费用对你已绑定的任一车辆进行自助缴罚,请点击确定后继续.",
																new OnClickListener() {
																	@Override
																	public void onClick(
																			View v) {

																		mDlg.dismiss();
																		payforWaySelected(
																				PayforTypeEnum.PTE_CLWZ,
																				nSum1);
																	}
																}, false);

											} else {

												mDlg = Utility
														.showMessage(
																mCtx,
																"该车不是VIP车辆，需要先缴纳该车辆的会员费(60元)\n请确认是否缴费？",
																new OnClickListener() {
																	@Override
																	public void onClick(
																			View v) {
																		payforWaySelected(
																				PayforTypeEnum.PTE_HYF,
																				60);
																		setResult(RESULT_OK);
																		mDlg.dismiss();
																	}

																});
											}

										} else {
											Utility.showMessage(mCtx, "请求出错,请重试");
										}

									}
								});
								// Returns so that the plain membership prompt below is not shown
								// while the login runs.
								return;
							}

							// Non-VIP cars are offered only the membership fee here; their fines
							// are not paid in this flow.
							mDlg = Utility
									.showMessage(
											mCtx,
											"该车不是VIP车辆，需要先缴纳该车辆的会员费(60元)\n请确认是否缴费？",
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													payforWaySelected(
															PayforTypeEnum.PTE_HYF,
															60);
													setResult(RESULT_OK);
													mDlg.dismiss();
												}
											});

							return;
						}

						// VIP cars pay the fine total directly.
						payforWaySelected(PayforTypeEnum.PTE_CLWZ, nSum);
					}
				}
			}
		};
	}

	/** 选择支付方式 */
	private void payforWaySelected(PayforTypeEnum enumPayforType, int nTotalFee) {
		
		// onResume and reloadData learn the type of the finished payment only from this field.
		mPayforTypeEnum=enumPayforType;
		
		payfor = new PayforTypeSelected();
		payfor.setOnPayforConfirmClicked(onPayforSelected(), enumPayforType,
				nTotalFee);
		payfor.showPayfor(mCtx);
	}

	private PayforTypeSelected.OnPayforConfirm onPayforSelected() {
		return new PayforTypeSelected.OnPayforConfirm() {
			@Override
			public void onPayforClicked(PayforWayEnum enumPayforWay,
					PayforTypeEnum enumPayforType, int nTotalFee) {
				// Passes the chooser's confirmation on to payforConfirm with the method, type and
				// amount the chooser carries.
				payforConfirm(enumPayforWay, enumPayforType, nTotalFee);
			}
		};
	}

	/** 微信支付 */
	private void payforByWX(PayforTypeEnum enumPayforType, String szFee) {

		// 判断微信客户端是否支持支付
		boolean isPaySupported = wxApi.getWXAppSupportAPI() >= 0x22000001;

		// The client's supported API level must reach the fixed minimum; otherwise a dialog
		// suggests installing or updating WeChat or using Alipay.
		if (isPaySupported) {

			WeiXinPayUtils weiXinPayUtils = new WeiXinPayUtils(wxApi, mCtx,
					mCarInfo);

			// Success is not reported back here; onResume picks it up through
			// GlobalSetting.isWXPaySuccess.
			weiXinPayUtils.pay(enumPayforType, szFee, szSelectedIds);

		} else {

			Utility.showMessage(mCtx,
					"您未安装微信或微信版本太低，建议您安装或升级微信到最新版本或选择支付宝进行支付");
		}
	}

	/** 支付宝支付 */
	private void payforByZFB(final PayforTypeEnum enumPayforType,
			final String szFee) {

		// The trade number from this instance is sent to the server first and then used by PayFee,
		// so both refer to the same trade.
		final AliPayUtils alipyUtils = new AliPayUtils(mCarInfo);
		alipyUtils.setOnPayforSuccess(onPayforSuccess());

		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {

				// 告知服务端即将要发起一笔交易
				if (enumPayforType == PayforTypeEnum.PTE_CLWZ) {

					// Each payment type has its own server notice call; any other type sends
					// nothing.
					personService.payforWZBefore(szSelectedIds, szFee,
							szCarNum, alipyUtils.getTradeNo(),
							PayforWayEnum.PTE_ZFB);
				} else if (enumPayforType == PayforTypeEnum.PTE_HYF) {

					personService.payforCarVipBefore(szCarNum,
							alipyUtils.getTradeNo(), PayforWayEnum.PTE_ZFB);
				} else if (enumPayforType == PayforTypeEnum.PTE_XCWZ) {

					personService.payforXcwzBefore(alipyUtils.getTradeNo(),
							szSelectedIds, szCarNum, szFee);
				}

				return "";
			}

			@Override
			public void onMainExecute(Object result) {

				// ERROR_MSG on the shared personService decides whether Alipay starts; the
				// background result itself is ignored.
				if (TextUtils.isEmpty(personService.ERROR_MSG)) {

					alipyUtils.PayFee(ServerWfcxDetailActivity.this,
							enumPayforType, szFee);
				} else {
					Utility.showMessage(mCtx, "操作失败,请过段时间重试!");
				}
			}
		});

	}

	/** 银联支付 */
	private void payforByYL(final PayforTypeEnum enumPayforType,
			final String szFee) {

		// 设置标志，表示即将进入银联支付
		isEntryToYL_Pay = true;
		// Defaults to the membership page; only CLWZ switches to the violation page.
		PageTypeEnum pte = PageTypeEnum.PTE_HYF;

		if (enumPayforType == PayforTypeEnum.PTE_CLWZ)
			pte = PageTypeEnum.PTE_WZ;
		
       // This random trade number goes both to the server and to the web page, tying the two to
       // one trade.
       final String out_trade_no = "UnionPay" + UUID.randomUUID();
		final PageTypeEnum enumPageType = pte;

		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {

				// 告知服务端即将要发起一笔交易
				if (enumPayforType == PayforTypeEnum.PTE_CLWZ) {

					// Only CLWZ and HYF notify the server before the UnionPay page opens.
					personService.payforWZBefore(szSelectedIds, szFee,
							szCarNum, out_trade_no, PayforWayEnum.PTE_YL);
				} else if (enumPayforType == PayforTypeEnum.PTE_HYF) {

					personService.payforCarVipBefore(szCarNum, out_trade_no,
							PayforWayEnum.PTE_YL);
				}

				return "";
			}

			@Override
			public void onMainExecute(Object result) {

				// The page type travels as its ordinal, so the receiver must read it with the same
				// enum order; the page opens whatever the notice call did.
				Intent intent=new Intent(mCtx,ServerWebActivity.class);
				intent.putExtra("pageType", enumPageType.ordinal());
				intent.putExtra("money", szFee);
				intent.putExtra("out_trade_no",out_trade_no);
				mCtx.startActivity(intent);
			}
		});

	}

	/** 支付完成事件 */
	@SuppressLint("SimpleDateFormat")
	private PayforSuccess onPayforSuccess() {
		return new PayforSuccess() {

			@Override
			public void onPayforSuccess(PayforTypeEnum payforTypeEnum) {

				// Fines paid by CLWZ or XCWZ are removed by matching each id in szSelectedIds
				// against XH.
				if (payforTypeEnum == PayforTypeEnum.PTE_CLWZ
						|| payforTypeEnum == PayforTypeEnum.PTE_XCWZ) {

					// 从列表中移除已缴费的罚单
					String[] sIds = szSelectedIds.split(",");

					CarIllegal paidIllegal = null;
					// Each id removes at most the first row with that XH, and ids without a
					// matching row are skipped. With ids "A,B" and rows A, B and C, only C
					// remains.
					for (int i = 0; i < sIds.length; i++) {

						paidIllegal = null;

						for (int j = 0; j < arrayCarIllegals.size(); j++) {
							paidIllegal = arrayCarIllegals.get(j);
							if (sIds[i].equals(paidIllegal.XH)) {
								break;
							}
							paidIllegal = null;
						}

						if (paidIllegal != null) {
							arrayCarIllegals.remove(paidIllegal);
						}
					}

					adapterServerWfcxDetail.notifyDataSetChanged();

				} else if (payforTypeEnum == PayforTypeEnum.PTE_HYF) {

					/* 会员到期时间先按当前时间加一年设置 */
					mCarInfo.szPayStatus = "9";

					// The local car copy is updated at once, with pay status "9" and an end date
					// one year from now in yyyy-MM-dd HH:mm:ss form, and the back paths return it
					// to the caller.
					Calendar cur = Calendar.getInstance();
					cur.add(Calendar.YEAR, 1);
					Date date = cur.getTime();

					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					mCarInfo.szEndDate = sdf.format(date);
				}
			}
		};
	}

	/** 缴费确认 */
	private void payforConfirm(final PayforWayEnum enumPayforWay,
			PayforTypeEnum enumPayforType, int nSum) {

		// All three branches set the rate to 0.03, so the surcharge is 3% whatever the method.
		String szPayDesc = "支付宝";
		float fSxf = 0.03f;

		if (enumPayforWay == PayforWayEnum.PTE_WX) {
			szPayDesc = "微信支付";
			fSxf = 0.03f;
		} else if (enumPayforWay == PayforWayEnum.PTE_YL) {
			szPayDesc = "银联";
			fSxf = 0.03f;
		} 
		
		// For nSum 100, fF is 3.0 and szTotal is "103.0", while the message shows 3.00; the total
		// string keeps the float's own formatting.
		float fF = nSum * fSxf;
		String szTotal = (nSum + fF) + "";
		String szDesc =String.format(Locale.getDefault(),
				"您此次缴费总金额为:%s元(其中%d元为违章罚款金额,%.2f元为%s手续费)\n请确认是否继续？",
				szTotal, nSum, fF, szPayDesc);

		/* 会员费不收取手续费 */
		if (enumPayforType == PayforTypeEnum.PTE_HYF) {
			// Membership fees skip the surcharge, so 60 becomes "60" with no decimal part.
			szDesc = "您此次缴费总金额为:" + nSum + "元\n请确认是否继续？";
			szTotal = String.valueOf(nSum);
		}

		final String szFinallTotal = szTotal;
		// Confirming runs the chosen payer with the final total as a string, then closes both this
		// dialog and the method chooser.
		mDlg = Utility.showMessage(mCtx, szDesc, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 根据用户选中的支付方式，调用不同的支付工具类
				switch (enumPayforWay) {
				case PTE_WX:

					payforByWX(enumPayforType, szFinallTotal);
					break;

				case PTE_ZFB:

					payforByZFB(enumPayforType, szFinallTotal);
					break;

				case PTE_YL:

					payforByYL(enumPayforType, szFinallTotal);
					break;
				}

				mDlg.dismiss();
				if (payfor != null)
					payfor.dismiss();
			}
		});
	}

	/** 刷新界面 */
	private void reloadData() {

		// Runs after a UnionPay round trip and refreshes either the car's membership state or its
		// fine list from the server.
		mProgressDlg.showDialog(new EventsInProgressDlg() {

			@Override
			public Object doInBackground(String... params) {

				// Only PTE_HYF and PTE_CLWZ reload. Any other type returns null, which the
				// check below ignores; a failed reload shows the service's message.
				if (mPayforTypeEnum == PayforTypeEnum.PTE_HYF) {

					// 会员缴费完成后,车辆已VIP,调用查询下车辆状态
					return personService.queryBindingCar();
				} else if (mPayforTypeEnum == PayforTypeEnum.PTE_CLWZ) {

					return serverService.queryCarIllegal(mCarInfo.getFullCarNum(),
							mCarInfo.szCarType, mCarInfo.szCarVin);
				}
				return null;
			}

			@Override
			public void onMainExecute(Object result) {

				// Only a list result counts as success.
				if (result instanceof ArrayList<?>) {
					if (mPayforTypeEnum == PayforTypeEnum.PTE_HYF) {
						ArrayList<CarInfo> arrayCars = (ArrayList<CarInfo>) result;
						for (CarInfo car : arrayCars) {

							// Matches the car by szCarId and copies the server's pay status and
							// end date into it.
							if (car.szCarId.equals(mCarInfo.szCarId)) {

								mCarInfo.szPayStatus = car.szPayStatus;
								mCarInfo.szEndDate = car.szEndDate;
							}
						}
					}

					else if (mPayforTypeEnum == PayforTypeEnum.PTE_CLWZ) {

						ArrayList<CarIllegal> arrayTmps = (ArrayList<CarIllegal>) result;

						// 保留原列表中的选中状态
						for (CarIllegal itemNew : arrayTmps) {

							// Checked state carries from old rows to new rows with the same XH, so
							// unpaid fines stay selected; new rows keep their own state.
							for (CarIllegal item : arrayCarIllegals) {

								if (itemNew.XH.equals(item.XH)) {

									itemNew.isChecked = item.isChecked;
									break;
								}
							}
						}

						// The list is replaced in place because the adapter holds this same list.
						arrayCarIllegals.clear();
						arrayCarIllegals.addAll(arrayTmps);
						adapterServerWfcxDetail.notifyDataSetChanged();

						if (arrayCarIllegals.size() == 0) {
							Utility.showMessage(mCtx, "---未查询到违章信息---");
							return;
						}
					}
				} else if (mPayforTypeEnum != PayforTypeEnum.PTE_XCWZ) {

					// Shows the error of whichever service made the query.
					Utility.showMessage(mCtx, mPayforTypeEnum == PayforTypeEnum.PTE_HYF ? personService.ERROR_MSG : serverService.ERROR_MSG);
				}

			}
		});
	}

}
