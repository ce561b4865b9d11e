/*
 * Asks the server for its current app version with funcid VER and returns the version name,
 * download URL and description as an UpdateVersion.
 */
package com.obvotix.services;

import android.content.Context;
import android.text.TextUtils;

import com.obvotix.entity.UpdateVersion;

import org.dom4j.Element;

public class SettingService extends BaseService {

    public UpdateVersion getServerVersion(Context context) {
        UpdateVersion uv = null;
        initXmlParams();
        addParam("funcid", "VER");
        addParam("ver", 1);
        String szResult = getXmlRequestResult();
        Element eRoot = getXmlRootElement(szResult);
        if (eRoot != null) {
            uv = new UpdateVersion();
            uv.szServerVer = eRoot.elementTextTrim("vername");
            uv.szRemoteApkURL = eRoot.elementTextTrim("url");
            uv.szUpdateDesc = eRoot.elementTextTrim("verdesc");
            // A reply without a ver value is treated as no version info, so null is returned even
            // though the other fields were read.
            if (TextUtils.isEmpty(eRoot.elementTextTrim("ver"))) {
                uv = null;
            }
        }
        return uv;
    }
}
