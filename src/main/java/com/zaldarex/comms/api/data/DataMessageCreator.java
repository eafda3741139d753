package com.zaldarex.comms.api.data;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one kind of data message back, after its type has been read.
 */
public interface DataMessageCreator<T extends DataMessage> {
    T createFromDataStream(DataInputStream dis) throws IOException;

    int getMessageType();
}
