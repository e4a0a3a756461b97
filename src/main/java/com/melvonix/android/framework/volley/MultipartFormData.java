package com.melvonix.android.framework.volley;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A class for building a multipart form data payload to be
 * posted as a form to an application web server.
 */
public class MultipartFormData {
	
	/** Key for the data field during component retrieval. */
	public static final String DATA = "data";
	/** Key for the file name during component retrieval. */
	public static final String FILENAME = "fileName";
	/** Key for the mimetype of the file. */
	public static final String MIMETYPE = "mimeType";
	
	private final Map<String, Map<String, Object>> mFormPartsMap = new HashMap<>();
	
	/**
	 * Add a part to the multipart form data.
	 *
	 * @param data A {@code byte} array containing a data payload.
	 * @param name The name to assign for this part of the form.
	 * @param fileName The file name for the part of the form, if any.
	 * @param mimeType The mime type of the data payload being appended.
	 */
	public void appendPartWithData(@NonNull byte[] data, @NonNull String name, @NonNull String fileName, @NonNull String mimeType) {
		Map<String, Object> map = new HashMap<>();
		map.put(DATA, data);
		map.put(FILENAME, fileName);
		map.put(MIMETYPE, mimeType);
		
		// Parts are keyed by name, so appending a name again replaces its earlier part.
		mFormPartsMap.put(name, map);
	}
	
	/**
	 * Return the number of parts within the form.
	 *
	 * @return The number of parts within the form.
	 */
	public int size() {
		return mFormPartsMap.size();
	}
	
	/**
	 * Generate an encoded representation of the parts so they can be written
	 * into a byte array output stream.
	 *
	 * @param separator The separator between each part within the form.
	 * @return A byte array containing the encoded parts of the form.
	 */
	public byte[] getEncodedParts(String separator) {
		// For separator XYZ and one part named avatar, with file a.png, type image/png and 3
		// bytes, the output is --XYZ, then the Content-Disposition, Content-Type and
		// Content-Length: 3 lines, a blank line, the 3 bytes, and finally --XYZ--. Each line ends
		// in CRLF. With no parts, only --XYZ-- is written.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			// Parts are written in HashMap iteration order, not in the order they were appended.
			// The separator must not occur inside any part's data.
			for (String key : mFormPartsMap.keySet()) {
				// Append the separator and CRLF.
				bos.write(String.format("--%s\r\n", separator).getBytes());
				
				// Construct the header for the form disposition.
				String formEntryHeader = getPartHeaderString(key);
				if(formEntryHeader != null) {
					formEntryHeader = String.format("%s\r\n", formEntryHeader);
					// getBytes uses the platform default charset for the header text.
					bos.write(formEntryHeader.getBytes());
				}
				
				// Construct the header for the form content type.
				String formContentType = getPartContentTypeString(key);
				if(formContentType != null) {
					formContentType = String.format("%s\r\n", formContentType);
					bos.write(formContentType.getBytes());
				}
				
				// Construct the header for the form content length.
				String formContentLength = getPartContentLengthString(key);
				if(formContentLength != null) {
					formContentLength = String.format("%s\r\n", formContentLength);
					bos.write(formContentLength.getBytes());
				}
				// The blank line ends the part's headers, and the data starts right after it.
				bos.write("\r\n".getBytes());
				
				// Add data to the payload.
				byte[] data = (byte[]) mFormPartsMap.get(key).get(DATA);
				bos.write(data);
				
				// Terminate the part's data with CRLF.
				bos.write("\r\n".getBytes());
			}
			
			// Process the terminator at the end of the form.
			String postBodyEnd = String.format("--%s--\r\n", separator);
			bos.write(postBodyEnd.getBytes());
		}
		catch (IOException ignored) {
		}
		// ByteArrayOutputStream writes only to memory, so the declared IOException is not
		// expected; whatever was written is returned.
		return bos.toByteArray();
	}
	
	/**
	 * A header is constructed like:
	 * Content-Disposition: form-data; name="name"; filename="filename.png"
	 * If there is no filename, the format is simply:
	 * Content-Disposition: form-data; name="name";
	 *
	 * @param key A key which will map to an entry within this MultipartFormData instance.
	 * @return The key value pairs which are part of the header for the
	 * named part within this multipart form data representation.
	 */
	@Nullable
	private String getPartHeaderString(String key) {
		Map<String, Object> lineMap = mFormPartsMap.get(key);
		if(lineMap != null) {
			StringBuilder contentDisposition = new StringBuilder("Content-Disposition: form-data;");
			contentDisposition.append(String.format(" name=\"%s\";", key));
			// appendPartWithData always stores a file name, so parts built here always carry the
			// filename attribute.
			if(lineMap.containsKey(FILENAME)) {
				String fileName = (String) lineMap.get(FILENAME);
				contentDisposition.append(String.format(" filename=\"%s\"", fileName));
			}
			return contentDisposition.toString();
		}
		return null;
	}
	
	/**
	 * A header is constructed like:
	 * Content-Type: mime/type; charset=utf-8
	 *
	 * @param key A key which will map to an entry within this MultipartFormData instance.
	 * @return The key value pairs which are part of the header for the
	 * named part within this multipart form data representation.
	 */
	@Nullable
	private String getPartContentTypeString(String key) {
		Map<String, Object> lineMap = mFormPartsMap.get(key);
		if(lineMap != null) {
			if(lineMap.containsKey(MIMETYPE)) {
				String mimeType = (String) lineMap.get(MIMETYPE);
				// The charset parameter is added whatever the mime type.
				return String.format("Content-Type: %s; charset=utf-8", mimeType);
			}
		}
		return null;
	}
	
	/**
	 * A header is constructed like:
	 * Content-Length: [number_of_bytes]
	 *
	 * @param key A key which will map to an entry within this MultipartFormData instance.
	 * @return The key value pairs which are part of the header for the
	 * named part within this multipart form data representation.
	 */
	@Nullable
	private String getPartContentLengthString(String key) {
		Map<String, Object> lineMap = mFormPartsMap.get(key);
		if(lineMap != null) {
			byte[] data = (byte[]) lineMap.get(DATA);
			// The length counts the bytes of the data array.
			return String.format(Locale.US, "Content-Length: %d", data.length);
		}
		return null;
	}
}
