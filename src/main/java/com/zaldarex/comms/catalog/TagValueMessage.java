package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.data.DataMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Binary message for a task: correlation id, task id, then optional fields, each an int id
 * followed by its value. The tag values are field 1, written as a count and then each value as
 * text (a null value as a false flag); subclasses add their own fields after it.
 */
public abstract class TagValueMessage extends DataMessage {
    private static final int TAG_VALUES_FIELD = 1;

    /**
     * Makes the subclass instance once its fields are read.
     */
    public abstract static class InstanceBuilder<T> {
        public abstract T build(String correlationId, int taskId, List<? extends Object> tagValues);

        /**
         * Reads the value of a field that the base does not know. Returning false stops reading
         * the optional fields.
         */
        protected boolean handleOptionalField(int id, DataInputStream ds) throws IOException {
            return false;
        }
    }

    private final String correlationId;
    private final int taskId;
    private final List<? extends Object> tagValues;

    public TagValueMessage(String correlationId, int taskId, List<? extends Object> tagValues) {
        this.correlationId = correlationId;
        this.taskId = taskId;
        this.tagValues = tagValues;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public int getTaskId() {
        return taskId;
    }

    public List<? extends Object> getTagValues() {
        return tagValues;
    }

    @Override
    protected void toDataStream(DataOutputStream dos) throws MessageProcessingException, IOException {
        dos.writeUTF(correlationId);
        dos.writeInt(taskId);
        if (tagValues != null) {
            dos.writeInt(TAG_VALUES_FIELD);
            dos.writeInt(tagValues.size());
            for (Object value : tagValues) {
                dos.writeBoolean(value != null);
                if (value != null) {
                    dos.writeUTF(value.toString());
                }
            }
        }
        writeAdditionalOptionalFields(dos);
    }

    /**
     * Writes the subclass's optional fields, each as its id and then its value.
     */
    protected void writeAdditionalOptionalFields(DataOutputStream dos) throws MessageProcessingException, IOException {
    }

    protected static <T> T fromDataStream(DataInputStream ds, InstanceBuilder<T> builder) throws IOException {
        String correlationId = ds.readUTF();
        int taskId = ds.readInt();
        List<Object> tagValues = null;
        int field;
        while ((field = ds.readInt()) != END_OF_FIELDS) {
            if (field == TAG_VALUES_FIELD) {
                int size = ds.readInt();
                tagValues = new ArrayList<Object>(size);
                for (int i = 0; i < size; i++) {
                    tagValues.add(ds.readBoolean() ? ds.readUTF() : null);
                }
            } else if (!builder.handleOptionalField(field, ds)) {
                break;
            }
        }
        return builder.build(correlationId, taskId, tagValues);
    }
}
