// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Loads images through Universal Image Loader, with memory and disk caching. Initialises the
 * loader with its default configuration if the application has not done so.
 */
public class BitmapUtils {

	public BitmapUtils(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public void display(ImageView container, String uri, BitmapDisplayConfig config) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(config.getBitmapConfig()).showImageOnLoading(config.getLoadingDrawable())
				.showImageForEmptyUri(config.getLoadFailedDrawable())
				.showImageOnFail(config.getLoadFailedDrawable()).build();
		ImageLoader.getInstance().displayImage(uri, container, options);
	}
}
