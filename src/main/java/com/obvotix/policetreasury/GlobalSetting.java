/*
 * Process-wide static state that the screens read and write directly: the main activity, the
 * database manager, the logged-in user, cached news lists and payment or update flags.
 * MainActivity fills in dbMgr and activityMain at startup, and it sets user from a background
 * thread.
 */
package com.obvotix.policetreasury;

import com.valnebex.db.DBManager;
import com.obvotix.entity.SimpleNews;
import com.obvotix.entity.User;

import java.util.ArrayList;

public class GlobalSetting {

	public static MainActivity activityMain; // 主窗体类
	public static String  szServerDate; // 服务器端时间
	public static DBManager dbMgr;
	public static int nAllowBindCarNum = 0; // 允许绑定的车辆数
	public static User user;// 当前已登陆用户
	public static ArrayList<SimpleNews> arrayImgScrollPreReload; //图文轮播当前新闻
	public static ArrayList<SimpleNews> arrayNewsPreReload; // 滚动栏当前新闻
	public static boolean hasNewSoftUpdate = false; // 是否有新版本可以更新
	public static boolean isWXPaySuccess = false; //微信支付是否成功
	public static boolean isFromZZJF = false; //是否为证章缴费 回调
	/**
	 * File name that MainActivity.initDB passes to Utility.loadedDB.
	 */
	public static final String DATABASENAME = "poltre.db";
	
//------------支付宝相关常变
	public static final String SUCCESS = "success";

	
}
