package com.pelretia.botdetect.internal.infrastructure.resources;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the captcha web resources (icons, stylesheet, client scripts) from the classpath.
 */
public final class ResourceHelper {

	/**
	 * Paths are resolved from the class loader root, so they carry no leading slash.
	 */
	public static final String icons = "com/pelretia/botdetect/resources/icons/";
	public static final String styles = "com/pelretia/botdetect/resources/styles/";
	public static final String clientside = "com/pelretia/botdetect/resources/clientside/";

	private ResourceHelper() {
	}

	/**
	 * The bytes of a classpath resource; FileNotFoundException when there is none.
	 */
	public static byte[] getResource(String path) throws IOException {
		// try-with-resources skips closing a null stream, so the check may throw inside it.
		try (InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// One read may return fewer bytes than the buffer, so reading stops only at -1.
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}
}
