package com.zaldarex.comms.wire;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Utilities for reading and writing chunks of data
 */
public class ChunkUtils {
    static final Charset US_ASCII = Charset.forName("US-ASCII");
    static final byte[] CR_LF = "\r\n".getBytes(US_ASCII);
    
    /** 
     * Write a data chunk. Note that this sould be followed by an empty chunk
     * to form a complete 'message'.
     * 
     * @param data #chunk data to write
     * @param out #target output stream 
     * @throws IOException
     */
    static void writeChunk(byte[] data, OutputStream out) throws IOException {
        writeChunk(data, 0, data.length, out);
    }

    /** 
     * Write a data chunk. Note that this sould be followed by an empty chunk
     * to form a complete 'message'.
     * 
     * @param data #chunk data to write
     * @param off #offset into the byte array
     * @param len #the data length
     * @param out #target output stream 
     * @throws IOException
     */
    static void writeChunk(byte[] data, int off, int len, OutputStream out) throws IOException {
        // The header is the length in lowercase hex with no padding, e.g. len 300 gives "12c".
        out.write(Integer.toHexString(len).getBytes(US_ASCII));
        out.write(CR_LF);
        out.write(data, off, len);
        // The data is closed by CRLF, and the reader checks for it before parsing the next header.
        out.write(CR_LF);
        out.flush();
    }

    /** 
     * Written after comms message data representing the (empty) end of the message
     * 
     * @param out #target output stream
     * @throws IOException
     */
    static void writeEmptyChunk(OutputStream out) throws IOException {
        // The terminator is "0", CRLF, then a blank line, five bytes in all.
        out.write("0".getBytes(US_ASCII));
        out.write(CR_LF);
        out.write(CR_LF);
        out.flush();
    }

    /**
     * Reads hex digits up to CRLF and returns -1 if the stream ends first, even after some digits.
     * A CR not followed by LF, a non-hex byte, an empty header or a value beyond int range throws
     * IOException.
     */
    static int readChunkSize(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int i = in.read();
        while (i != -1) {
            if (!((i >= '0' && i <= '9') || (i >= 'a' && i <= 'f') || (i >= 'A' && i <= 'F'))) {
                if (i == CR_LF[0] && in.read() == CR_LF[1]) {
                    break;
                }
                else {
                    throw new IOException("Unable to determine chunk size - invalid character: " + i);
                }
            }
            sb.append((char) i);
            i = in.read();
        }
        if (i == -1) {
            return -1;
        }
        try {
            return Integer.parseInt(sb.toString(), 16);
        }
        catch (NumberFormatException e) {
            throw new IOException("Unable to determine chunk size", e);
        }
    }

}
