/*
 * Stand-in for the old JDK JPEG codec, which the JDK no longer ships: only the members that
 * XMLParser calls.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
