package com.zaldarex.comms.wire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads comms messages. 'Messages' are a series of 
 * inter-related 'chunks' formatted as defined by the HTTP chunked transfer 
 * encoding definition.
 */
public class ChunkedMessageInputStream extends InputStream {

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private final InputStream delegate;
    private final boolean debug;
    private final ByteArrayOutputStream debugContent = new ByteArrayOutputStream();

    /**
     * A posInChunk of 0 means the next read must parse a chunk header; readEmptyChunk resets it
     * after each chunk.
     */
    private int currentChunkSize = 0;
    private int posInChunk = 0;
    private boolean end = false;
    private boolean closed = false;

    /**
     * @param delegate the underlying inputstream
     * @param debug whether to take a copy of the message content to be able
     *        to dump out for debugging purposes
     */
    ChunkedMessageInputStream(InputStream delegate, boolean debug) {
        this.delegate = delegate;
        this.debug = debug;
    }

    @Override
    public int read() throws IOException {
        ensureOpen();
        if (end) {
            return -1;
        }
        if (posInChunk == 0) {
            currentChunkSize = ChunkUtils.readChunkSize(delegate);
        }
        // If the delegate ended before a full header, this is treated as end of message, not as an
        // error.
        if (currentChunkSize == -1) {
            end = true;
            return -1;
        }
        // Once end is set no further delegate bytes are read, so whatever follows the terminator
        // stays for the next message.
        if (currentChunkSize == 0) {
            // End! Make sure there's nothing else left
            readEmptyChunk();
            end = true;
            return -1;
        }
        // The chunk is used up, so its trailing CRLF is consumed before recursing to parse the
        // next header.
        if (posInChunk == currentChunkSize) {
            readEmptyChunk();
            return read();
        }
        int i = delegate.read();
        if (i == -1) {
            return -1;
        }
        posInChunk++;
        if (debug) {
            debugContent.write(i);
        }
        return i;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        if (len > b.length - off) {
            throw new IndexOutOfBoundsException("Offset plus length cannot be greater than the array length");
        }
        if (end) {
            return -1;
        }
        if (posInChunk == 0) {
            currentChunkSize = ChunkUtils.readChunkSize(delegate);
        }
        if (currentChunkSize == -1) {
            end = true;
            return -1;
        }
        if (currentChunkSize == 0) {
            // End! Make sure there's nothing else left
            readEmptyChunk();
            end = true;
            return -1;
        }
        int remainingInChunk = currentChunkSize - posInChunk;
        if (posInChunk == currentChunkSize) {
            // Current chunk has been fully read
            readEmptyChunk();
            // Try again to read. If this is not the last chunk it'll be read
            // from the stream at this point.
            return read(b, off, len);
        }
        if (remainingInChunk >= len) {
            int r = delegate.read(b, off, len);
            if (r == -1) {
                return -1;
            }
            if (debug) {
                debugContent.write(b, off, r);
            }
            posInChunk += r;
            return r;
        }
        // Reads only to the chunk boundary, so the next header is never copied into b.
        int r = delegate.read(b, off, remainingInChunk);
        if (r == -1) {
            return -1;
        }
        if (debug) {
            debugContent.write(b, off, r);
        }
        posInChunk += r;
        // Continues into the next chunk only when the delegate can supply bytes without blocking.
        // A -1 from the terminator is not added, so the bytes already read are returned and the
        // next call gives -1.
        if (r == remainingInChunk && available() > 0) {
            // We may be at the beginning of a new chunk
            int readFromNext = read(b, off + r, len - r);
            if (readFromNext >= 0) {
                r += readFromNext;
            }
        }
        return r;
    }

    /**
     * Before the stream is closed this may return content that has not yet been read
     * @return any remaining content from the current message
     * @throws IOException
     */
    public byte[] ensureFullyDrained() throws IOException {
        // Consumes everything through the terminator, leaving the delegate at the start of the
        // next message.
        if (closed) {
            return EMPTY_BYTE_ARRAY;
        }
        int firstByte = read();
        if (firstByte == -1) {
            return EMPTY_BYTE_ARRAY;
        }
        ByteArrayOutputStream ret = new ByteArrayOutputStream();
        ret.write(firstByte);
        byte[] buffer = new byte[1024];
        int r;
        while ((r = read(buffer, 0, 1024)) != -1) {
            ret.write(buffer, 0, r);
        }
        return ret.toByteArray();
    }

    @Override
    public int available() throws IOException {
        return delegate.available();
    }

    @Override
    public void close() throws IOException {
        // The delegate is only drained here, never closed, so it can carry further messages.
        if (!closed) {
            ensureFullyDrained();
            closed = true;
        }
    }

    /**
     * @return the content of the current message up to this point, or an empty
     *         array if debug is not enabled
     */
    public byte[] getDebugContent() {
        return debugContent.toByteArray();
    }

    private void readEmptyChunk() throws IOException {
        int cr = delegate.read();
        int lf = delegate.read();
        if (cr == ChunkUtils.CR_LF[0] && lf == ChunkUtils.CR_LF[1]) {
            posInChunk = 0;
            return;
        }
        throw new IOException("Invalid content found reading empty chunk");
    }

    private void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
    }

}
