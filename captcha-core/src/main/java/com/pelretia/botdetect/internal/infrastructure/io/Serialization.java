package com.pelretia.botdetect.internal.infrastructure.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from Base64 text.
 */
public final class Serialization {

	private Serialization() {
	}

	/**
	 * Returns null when the object cannot be serialized.
	 */
	public static String serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			// Closing flushes the buffered object data; reading the bytes before it could give a
			// truncated stream.
			out.close();
			return Base64.encodeBytes(bytes.toByteArray());
		} catch (IOException e) {
			// A non-serializable value raises NotSerializableException, an IOException, so it also
			// ends here.
			return null;
		}
	}

	/**
	 * Returns null when the text is null or not a serialized object.
	 */
	public static Object deserialize(String text) {
		if (text == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
