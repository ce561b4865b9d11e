/*
 * Wraps Universal Image Loader. init sets up the shared loader with memory and disk caching,
 * loadingImage displays a URL into a view, and getLoadUri looks up the cached file. init must run
 * first, because the other two use the singleton and the options it sets.
 */
package com.obvotix.utils;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 网络图片加载: 图片缓存在磁盘上, 可取其本地路径
 */
public class ImageLoadingUtils {

	private static DisplayImageOptions options;

	public static void init(Context ctx) {
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(ctx)
				.defaultDisplayImageOptions(options).build());
	}

	public static void loadingImage(ImageView img, String szUrl) {
		ImageLoader.getInstance().displayImage(szUrl, img, options);
	}

	// 图片在磁盘缓存中的路径(未下载时文件不存在)
	public static String getLoadUri(String szUrl) {
		File file = ImageLoader.getInstance().getDiskCache().get(szUrl);
		// An image not yet in the disk cache gives "" instead of a path.
		return file == null ? "" : file.getAbsolutePath();
	}
}
