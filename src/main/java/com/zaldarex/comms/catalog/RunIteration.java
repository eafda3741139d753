/*
 * Binary request to run one iteration of a task, built on TagValueMessage, which holds the
 * correlation id, task id and tag values. It adds one optional field, the iteration id, written as
 * field id 2 followed by a UTF string. fromDataStream hands the shared reader an InstanceBuilder
 * that constructs the object and captures field 2 while other fields are read, then sets the
 * iteration id once the object exists.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.data.DataMessageCreator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class RunIteration extends TagValueMessage {
    public static class Creator implements DataMessageCreator<RunIteration> {
        @Override
        public RunIteration createFromDataStream(DataInputStream dis) throws IOException {
            return RunIteration.fromDataStream(dis);
        }

        @Override
        public int getMessageType() {
            return TYPE;
        }

    }

    public static int TYPE = 1;
    /**
     * Stays null when no iteration id was given or received; the setter never stores an empty
     * string.
     */
    private String iterationId; // unique id for this iteration
    private static final int ITERATION_ID_FIELD = 2;

    public RunIteration(String correlationId, int taskId) {
        this(correlationId, taskId, null);
    }

    public RunIteration(String correlationId, int taskId, List<? extends Object> tagValues) {
        super(correlationId, taskId, tagValues);
    }

    /**
     * Null or empty input leaves the current value unchanged: after setIterationId("a"),
     * setIterationId("") still leaves "a".
     */
    public void setIterationId(String iterationId) {
        if (iterationId != null && !iterationId.isEmpty()) {
            this.iterationId = iterationId;
        }
    }

    public String getIterationId() {
        return iterationId;
    }

    public static RunIteration fromDataStream(DataInputStream ds) throws IOException {
        // A builder is used because the anonymous class below can only capture effectively final
        // locals; it collects the id read inside handleOptionalField.
        final StringBuilder testIterationId = new StringBuilder("");
        RunIteration ri = fromDataStream(ds, new InstanceBuilder<RunIteration>() {
            @Override
            public RunIteration build(String correlationId, int taskId, List<? extends Object> tagValues) {
                return new RunIteration(correlationId, taskId, tagValues);
            }

            @Override
            protected boolean handleOptionalField(int id, DataInputStream ds) throws IOException {
                if (id == ITERATION_ID_FIELD) {
                    testIterationId.append(ds.readUTF());
                }
                // Returns false for every id, including 2.
                return false;
            }
        });
        // When field 2 was absent the builder is empty, the setter ignores it, and iterationId
        // stays null.
        ri.setIterationId(testIterationId.toString());
        return ri;
    }

    @Override
    protected void writeAdditionalOptionalFields(DataOutputStream dos) throws MessageProcessingException, IOException {
        // Only a non-empty id is written, so a null id is sent as no field at all and comes back
        // as null.
        if (iterationId != null && !iterationId.equals("")) {
            dos.writeInt(ITERATION_ID_FIELD);
            dos.writeUTF(iterationId);
        }
    }

    @Override
    protected int getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RunIteration [getTaskId()=").append(getTaskId()).append(", getCorrelationId()=")
                .append(getCorrelationId()).append(", getTagValues()=").append(getTagValues())
                .append(", iterationId=").append(iterationId).append("]");
        return builder.toString();
    }

}
