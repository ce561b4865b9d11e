/*
 * Stand-in for the ShareSDK one-key-share UI, which can't be had here: only the listener told
 * which platforms were chosen before sharing.
 */
package cn.sharesdk.onekeyshare;

import android.view.View;

import java.util.List;

public class PlatformListFakeActivity {

	public interface OnShareButtonClickListener {
		void onClick(View v, List<Object> checkPlatforms);
	}
}
