/*
 * Binary event carrying a correlation id and a task id. toDataStream writes the correlation id as
 * modified UTF-8 and then the task id as a four-byte int, and fromDataStream reads them back in
 * that same order, so the two methods must change together. Creator hands fromDataStream to the
 * data-message layer under TYPE.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.data.DataMessage;
import com.zaldarex.comms.api.data.DataMessageCreator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class NoThreadToRunIterationEvent extends DataMessage {
    public static class Creator implements DataMessageCreator<NoThreadToRunIterationEvent> {
        @Override
        public NoThreadToRunIterationEvent createFromDataStream(DataInputStream dis) throws IOException {
            return NoThreadToRunIterationEvent.fromDataStream(dis);
        }

        @Override
        public int getMessageType() {
            return TYPE;
        }

    }

    public static int TYPE = 4;
    private final int taskId;
    private final String correlationId;

    /**
     * A null correlation id is refused here, since writeUTF would otherwise throw only later, when
     * the event is sent.
     */
    public NoThreadToRunIterationEvent(String correlationId, int taskId) {
        if (correlationId == null) {
            throw new NullPointerException("correlationId cannot be null");
        }
        this.correlationId = correlationId;
        this.taskId = taskId;
    }

    public int getTaskId() {
        return taskId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    protected void toDataStream(DataOutputStream dos) throws MessageProcessingException, IOException {
        dos.writeUTF(this.correlationId);
        dos.writeInt(this.taskId);
    }

    public static NoThreadToRunIterationEvent fromDataStream(DataInputStream ds) throws IOException {
        // Java evaluates arguments left to right, so readUTF runs before readInt, matching the
        // write order.
        return new NoThreadToRunIterationEvent(ds.readUTF(), ds.readInt());
    }

    @Override
    protected int getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NoThreadToRunIterationEvent [taskId=").append(taskId).append(", correlationId=")
                .append(correlationId).append("]");
        return builder.toString();
    }
}
