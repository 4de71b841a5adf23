/*
 * Opens a data stream for a path, either from a bundled resource or from an HTTP URL, as chosen by
 * the type code. An HTTP response is read fully into memory, and the caller gets a byte-array
 * stream.
 */
package com.welbevel.game.bubbledrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class DataSource {
	private String path;
	private String label;
	// 0 = bundled resource, 1 = HTTP URL
	private int type;

	public DataSource(String pt, String lb, int tp) {
		path = pt;
		label = lb;
		type = tp;
	}

	public final String getPath() {
		return path;
	}

	public final String getLabel() {
		return label;
	}

	public final InputStream openStream() throws IOException {
		if (type == 0) {
			// Class-relative lookup: a path without a leading slash resolves inside this class's
			// package.
			return this.getClass().getResourceAsStream(path);
		} else if (type == 1) {
			return openHttpStream(path);
		} else {
			throw new IOException("Not supported location type!");
		}
	}

	private static InputStream openHttpStream(String url) throws IOException {
		HttpConnection httpConn;
		DataInputStream dataIn = (httpConn = (HttpConnection) Connector.open(url)).openDataInputStream();
		byte[] buffer = new byte[1000];
		int readBytes = 0;

		ByteArrayOutputStream resultStream;
		// Reads 1000-byte chunks until read returns a negative value, appending only the bytes
		// actually read in each chunk.
		for (resultStream = new ByteArrayOutputStream(); (readBytes = dataIn.read(buffer)) >= 0; resultStream.write(buffer, 0, readBytes)) {
			;
		}

		dataIn.close();
		ByteArrayInputStream resultInStream;
		// The returned stream holds a full in-memory copy, so reading it no longer uses the
		// network stream.
		resultInStream = new ByteArrayInputStream(resultStream.toByteArray());
		return resultInStream;
	}
}
