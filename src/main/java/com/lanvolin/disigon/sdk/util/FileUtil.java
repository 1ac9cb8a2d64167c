package com.lanvolin.disigon.sdk.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies the stream to its end; neither stream is closed.
	 */
	public static void copy(InputStream ins, OutputStream outs) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = ins.read(buffer)) != -1)
			outs.write(buffer, 0, read);
	}
}
