/*
 * Stand-in for the old JDK JPEG codec's encoding settings: only the quality that XMLParser sets.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

	float quality = 0.75f;

	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = quality;
	}
}
