// Stands in for xUtils 2 (com.lidroid.xutils), written from how this app calls it.
package com.lidroid.xutils.bitmap.core;

/**
 * A width and height in pixels.
 */
public class BitmapSize {

	private final int width;
	private final int height;

	public BitmapSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

}
