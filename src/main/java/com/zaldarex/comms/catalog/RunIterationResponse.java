/*
 * Binary reply to a run-iteration request, holding a correlation id, a ResponseCode and an
 * optional error text. toDataStream writes the correlation id and the code's constant name as UTF
 * strings, then the error as field 0 when present. fromDataStream reads the two fixed values and
 * then loops over numbered optional fields until it meets -1 or an id it does not know.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.data.DataMessage;
import com.zaldarex.comms.api.data.DataMessageCreator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RunIterationResponse extends DataMessage {
    public static class Creator implements DataMessageCreator<RunIterationResponse> {
        @Override
        public RunIterationResponse createFromDataStream(DataInputStream dis) throws IOException {
            return RunIterationResponse.fromDataStream(dis);
        }

        @Override
        public int getMessageType() {
            return TYPE;
        }

    }

    public static int TYPE = 2;
    private final String correlationId;
    private final ResponseCode responseCode;
    /**
     * Optional; null means no field 0 is written.
     */
    private final String error;

    public RunIterationResponse(String correlationId, ResponseCode responseCode, String error) {
        this.correlationId = correlationId;
        this.error = error;
        this.responseCode = responseCode;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getError() {
        return error;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    @Override
    protected int getType() {
        return TYPE;
    }

    @Override
    protected void toDataStream(DataOutputStream dos) throws MessageProcessingException, IOException {
        dos.writeUTF(this.correlationId);
        // Sent by constant name and turned back with valueOf, which throws
        // IllegalArgumentException for a name ResponseCode does not have; responseCode must be
        // non-null here.
        dos.writeUTF(responseCode.name());
        if (this.error != null) {
            // Field id 0 marks the error text that follows.
            dos.writeInt(0);
            dos.writeUTF(this.error);
        }
    }

    public static RunIterationResponse fromDataStream(DataInputStream ds) throws IOException {
        String correlationId = ds.readUTF();
        ResponseCode responseCode = ResponseCode.valueOf(ds.readUTF());
        String error = null;
        int field;
        boolean end = false;
        // Example: after the fixed values the stream holds 0, "boom", -1; the first pass reads id
        // 0 and sets error to "boom", the next read gets -1 and the loop ends.
        while (!end && (field = ds.readInt()) != -1) {
            switch (field) {
                case 0:
                    error = ds.readUTF();
                    break;
                default:
                    // unknown field ID: stop reading optional fields
                    end = true;
                    break;
            }
        }
        return new RunIterationResponse(correlationId, responseCode, error);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RunIterationResponse [correlationId=").append(correlationId).append(", responseCode=")
                .append(responseCode).append(", error=").append(error).append("]");
        return builder.toString();
    }
}
