/*
 * Serializable, immutable pair of pixel dimensions; both fields are final and set only by the
 * constructor, which accepts any int values unchecked.
 */
package com.pelretia.botdetect;

import java.io.Serializable;

/**
 * Captcha image width and height in pixels.
 */
public class ImageSize implements Serializable {

	private static final long serialVersionUID = 1L;
	private final int width;
	private final int height;

	public ImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
}
