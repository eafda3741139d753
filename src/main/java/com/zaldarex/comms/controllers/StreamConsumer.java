/*
 * Reads a stream on its own daemon thread, splits the text into lines at \n, \r or \r\n, and
 * passes each line to a Callback with a flag that says whether a terminator was stripped. follow
 * creates and starts a consumer and returns only after its reader is set up. Calls to onLine lock
 * the callback object, so consumers that share one callback never run it at the same time.
 */
package com.zaldarex.comms.controllers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamConsumer extends Thread {
	private static final int BUFFER_SIZE = 8 * 1024;

	private static final AtomicLong threadId = new AtomicLong();

	private static final String THREAD_NAME = StreamConsumer.class.getSimpleName();

	private final InputStream is;
	private CountDownLatch startedLatch;
	private final Callback callback;
	private final String charEncoding;

	private static String nextThreadName() {
		return THREAD_NAME + "-" + threadId.incrementAndGet();
	}

	private StreamConsumer(String name, InputStream is, Callback callback, String charEncoding) {
		super(name);
		setDaemon(true);
		this.is = is;
		this.callback = callback;
		this.charEncoding = charEncoding;
	}

	@Override
	public void start() {
		// start blocks on this latch until run has created the reader or failed on the encoding,
		// so follow returns only after setup.
		startedLatch = new CountDownLatch(1);
		super.start();
		try {
			startedLatch.await();
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag for the caller instead of swallowing it; start then
			// returns without waiting any longer.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		BufferedReader br = null;
		try {
			InputStreamReader isr = null;

			if (charEncoding != null) {
				isr = new InputStreamReader(is, charEncoding);
			}
			else {
				isr = new InputStreamReader(is);
			}

			br = new BufferedReader(isr);
		}
		catch (UnsupportedEncodingException e) {
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
			return;
		}
		finally {
			// Counted down in finally so start never stays blocked, even when the encoding is
			// unsupported and run returns without reading.
			startedLatch.countDown();
		}
		StringBuilder currentLine = new StringBuilder();
		try {
			int charsRead = -1;
			// discardLF is kept outside the read loop, so a \r\n pair split between two reads
			// still counts as one terminator.
			boolean discardLF = false;
			boolean eol = false;
			final char[] tmpBuffer = new char[BUFFER_SIZE];
			while ((charsRead = br.read(tmpBuffer)) != -1) {
				int startBufPos = 0;
				for (int i = 0; i < charsRead; i++) {
					if (tmpBuffer[i] == '\n') {
						// Example: for "a\r\nb", the \r emits "a" and sets discardLF. The \n then
						// emits nothing and only moves startBufPos past itself, and "b" is carried
						// to the end.
						eol = !discardLF;
						if (discardLF) {
							discardLF = false;
							startBufPos++;
						}
					}
					else if (tmpBuffer[i] == '\r') {
						discardLF = eol = true;
					}
					else {
						discardLF = false;
					}

					if (eol) {
						eol = false;
						currentLine.append(tmpBuffer, startBufPos, i - startBufPos);
						startBufPos = i + 1;
						// Consumers that share one callback take turns in onLine.
						synchronized (callback) {
							callback.onLine(currentLine.toString(), true);
						}
						currentLine = new StringBuilder();
					}

				}
				if (startBufPos < charsRead) {
					currentLine.append(tmpBuffer, startBufPos, charsRead - startBufPos);
				}
			}
			// Text after the last terminator is delivered with false. An empty remainder is not
			// delivered, so "a\n" yields only "a".
			if (currentLine.length() > 0) {
				synchronized (callback) {
					callback.onLine(currentLine.toString(), false);
				}
			}
		}
		catch (IOException e) {
			// ok
		}
		finally {
			try {
				br.close();
			}
			catch (IOException e) {
				// ok
			}
		}
	}

	public static Thread follow(InputStream is, Callback callback, String charEncoding) {
		return follow(nextThreadName(), is, callback, charEncoding);
	}

	public static Thread follow(String name, InputStream is, Callback callback, String charEncoding) {
		Thread thread = new StreamConsumer(name, is, callback, charEncoding);
		thread.start();
		return thread;
	}

	public final static class NoopCallback implements Callback {
		@Override
		public void onLine(String line, boolean discardedEOL) {
			// noop
		}
	}

	public final static class SysOutCallback implements Callback {
		@Override
		public void onLine(String line, boolean discardedEOL) {
			if (discardedEOL) {
				System.out.println(line);
			}
			else {
				System.out.print(line);
			}
		}
	}

	public final static class SysErrCallback implements Callback {
		@Override
		public void onLine(String line, boolean discardedEOL) {
			if (discardedEOL) {
				System.err.println(line);
			}
			else {
				System.err.print(line);
			}
		}
	}

	public interface Callback {
		void onLine(String line, boolean discardedEOL);
	}
}
