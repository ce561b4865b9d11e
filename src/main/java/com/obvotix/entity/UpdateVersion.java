/*
 * Decides whether the server's version is newer than the installed app's by removing the dots from
 * both and comparing them as numbers.
 */
package com.obvotix.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obvotix.utils.Utility;

public class UpdateVersion {
	
	public String szServerVer;
	public String szRemoteApkURL;
	public String szUpdateDesc;
	
	public UpdateVersion() {
		
	}
	
	public boolean isNeedUpdate(Context ctx) {
		boolean isNeedUpdate = false;
		double fLocalVer = 0f;
		double fServerVer = Utility.getSafeDouble(szServerVer.replace(".", ""));
		PackageManager packMgr = ctx.getPackageManager();
		try {
            PackageInfo packInfo = packMgr.getPackageInfo(ctx.getPackageName(), 0);
            String szLocalVersion = packInfo.versionName.replace(".", "");
            fLocalVer = Utility.getSafeDouble(szLocalVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, fLocalVer stays 0, so any positive server value reports
            // an update.
            e.printStackTrace();
        }
		// For example, server "1.2.1" gives 121 and local "1.2.0" gives 120, so an update is
		// needed.
		if(fServerVer > fLocalVer) {
			isNeedUpdate = true;
		}
		return isNeedUpdate;
	}
}
