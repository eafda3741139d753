package com.zaldarex.comms.api.data;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A binary message: its type as a big-endian int, its content, then -1, which ends the optional
 * fields that a message's content may close with.
 */
public abstract class DataMessage implements Message {
    protected static final int END_OF_FIELDS = -1;

    @Override
    public void toStream(OutputStream out) throws IOException, MessageProcessingException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(getType());
        toDataStream(dos);
        dos.writeInt(END_OF_FIELDS);
        dos.flush();
    }

    protected abstract int getType();

    protected abstract void toDataStream(DataOutputStream dos) throws MessageProcessingException, IOException;
}
