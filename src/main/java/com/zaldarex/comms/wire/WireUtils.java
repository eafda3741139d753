/*
 * Reads and writes messages carried as chunks on a shared stream. readMessage wraps the stream in
 * a ChunkedMessageInputStream and a pushback stream, peeks at the first byte to choose XML ('<')
 * or data (0) decoding, then closes the wrappers. Closing drains the rest of the message but
 * leaves the underlying stream open, so the next call starts at a chunk boundary. writeMessage
 * serialises into memory and sends one data chunk followed by the empty terminating chunk.
 */
package com.zaldarex.comms.wire;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessageUtils;
import com.zaldarex.comms.registry.DataMessageCreatorRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Utilities for reading and writing wire messages
 */
public class WireUtils {

    public static Message readMessage(InputStream in) throws IOException, MessageProcessingException {
        ChunkedMessageInputStream cmis = new ChunkedMessageInputStream(in, Debug.isEnabled());
        // The pushback buffer lets the format byte be returned, so each decoder sees the message
        // from its first byte.
        PushbackInputStream pin = new PushbackInputStream(cmis, 1024);
        try {
            int format = pin.read();
            if (format == -1) {
                throw new IOException("End of stream encountered reading message");
            }
            boolean isXML = format == '<';
            pin.unread(format);
            try {
                if (isXML) {
                    return readXmlMessage(pin);
                }
                if (format == 0) {
                    return readDataMessage(pin);
                }
            }
            catch (MessageProcessingException e) {
                throw e;
            }
            catch (IOException e) {
                throw e;
            }
            catch (Exception e) {
                // Any other failure from a decoder is wrapped so callers only see these two
                // checked types.
                throw new MessageProcessingException(e);
            }
            finally {
                if (Debug.isEnabled()) {
                    System.out.println("Read message: " + new String(cmis.getDebugContent(), "UTF-8"));
                }
            }
            // Reached when the first byte is neither '<' nor 0.
            throw new MessageProcessingException("Bad message received: unknown format");
        }
        finally {
            try {
                pin.close();
            }
            catch (IOException ignored) {}
        }
    }
    
    private static final Message readDataMessage(PushbackInputStream pin) throws IOException {
        DataInputStream dis = new DataInputStream(pin);
        // The data decoder reads the leading zero byte as part of the big-endian int type code
        // that selects a registered creator.
        return DataMessageCreatorRegistry.getCreatorForType(dis.readInt()).createFromDataStream(dis);
    }
    
    private static final Message readXmlMessage(PushbackInputStream pin) throws IOException, MessageProcessingException {
        return XMLMessageUtils.read(pin);
    }
    
    /**
     * Writes the specified message to the outputstream as a chunked message.
     */
    public static void writeMessage(Message message, OutputStream out) throws IOException, MessageProcessingException {
        // Buffering the whole message gives the chunk its length up front.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        message.toStream(bout);
        byte[] data = bout.toByteArray();
        if (Debug.isEnabled()) {
            System.out.println("Writing XML message: " + new String(data, "UTF-8"));
        }
        ChunkUtils.writeChunk(data, out);
        // The zero-size chunk marks the end of the message for the reader.
        ChunkUtils.writeEmptyChunk(out);
    }
    
}
