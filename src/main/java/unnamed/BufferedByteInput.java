/*
 * Serves single bytes from a wrapped stream through a 500-byte buffer, refilling the whole buffer
 * from the source only once every buffered byte has been returned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

final class BufferedByteInput extends InputStream {
	private InputStream source;
	private byte[] buffer;
	private int position;
	private int limit;

	BufferedByteInput(InputStream source_) {
		this(source_, 500);
	}

	private BufferedByteInput(InputStream source_, int buffer_size) {
		position = 0;
		limit = 0;
		if (source_ == null) {
			throw new NullPointerException();
		} else {
			source = source_;
			buffer = new byte[500];
			return;
		}
	}

	public final int read() throws IOException {
		if (position >= limit) {
			int next = source.read(buffer);
			// At end of stream, position and limit are left as they were, so the next call asks
			// the source again.
			if (next == -1) {
				return -1;
			}
			position = 0;
			limit = next;
		}
		// Masks to 0..255 so a stored byte of -1 is not taken for end of stream.
		return buffer[position++] & 0xff;
	}

	public final int available() throws IOException {
		// Adds the unread buffered bytes to what the source reports.
		return (limit - position) + source.available();
	}

	public final long skip(long l) {
		return 0;
	}

	public final void close() throws IOException {
		source.close();
	}
}
