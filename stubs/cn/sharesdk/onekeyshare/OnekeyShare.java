/*
 * Stand-in for the ShareSDK one-key-share UI, which can't be had here: nothing is shared; show()
 * opens an AlertDialog with the title, the text and the URL, whose Sina Weibo button only tells
 * the share-button listener. The getters and getLastShown() are for tests.
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.sina.weibo.SinaWeibo;

public class OnekeyShare {

	private static volatile OnekeyShare sLastShown;

	private String mTitle, mTitleUrl, mText, mUrl, mImagePath;
	private PlatformListFakeActivity.OnShareButtonClickListener mShareButtonListener;

	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTitleUrl(String titleUrl) {
		mTitleUrl = titleUrl;
	}

	public void setText(String text) {
		mText = text;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setImagePath(String imagePath) {
		mImagePath = imagePath;
	}

	public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener listener) {
		mShareButtonListener = listener;
	}

	public void show(Context context) {
		sLastShown = this;
		new AlertDialog.Builder(context)
				.setTitle(mTitle)
				.setMessage(mText + "\n" + mUrl)
				.setPositiveButton("新浪微博", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mShareButtonListener != null) {
							List<Object> platforms = new ArrayList<Object>();
							platforms.add(new SinaWeibo());
							mShareButtonListener.onClick(((AlertDialog) dialog).getButton(which), platforms);
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The share last shown; for tests. */
	public static OnekeyShare getLastShown() {
		return sLastShown;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTitleUrl() {
		return mTitleUrl;
	}

	public String getText() {
		return mText;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getImagePath() {
		return mImagePath;
	}
}
