/*
 * Copies every write, flush and close to each wrapped stream in the order given. If one stream
 * throws, the exception stops the loop, so the streams after it miss that call.
 */
package at.ixtenia.hmc;

import java.io.IOException;
import java.io.OutputStream;

public class TeeOutputStream extends OutputStream {
	private final OutputStream streams[];
	public TeeOutputStream(final OutputStream... streams) {
		this.streams=streams;
	}
	@Override
	public void write(int b) throws IOException {
		for (final OutputStream ostream : streams)
			ostream.write(b);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (final OutputStream ostream : streams)
			ostream.write(b, off, len);
	}
	@Override
	public void flush() throws IOException {
		for (final OutputStream ostream : streams)
			ostream.flush();
	}
	@Override
	public void close() throws IOException {
		for (final OutputStream ostream : streams)
			ostream.close();
	}
}
