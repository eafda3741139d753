/*
 * Holds the four properties shared by responses that start a task, each marshalled as an attribute
 * through its annotated getter. The correlation id, exposed through CorrelatedMessage, ties the
 * response to the request it answers. taskId and error are object types, so either can be left
 * null and then no attribute is written for it. The class has no context, creator or type key of
 * its own.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.xml.XMLMessage;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The answer to a request that starts a task: the task id when the response code is OK, else the
 * error. Subclasses marshal these properties with their own context and root element.
 */
public abstract class StartTaskResponse extends XMLMessage implements CorrelatedMessage {
    private String correlationId;
    /**
     * An Integer rather than an int, so a response that started no task writes no taskId attribute
     * instead of 0.
     */
    private Integer taskId;
    private ResponseCode responseCode;
    private String error;

    /**
     * JAXB needs a no-argument constructor along the chain to instantiate subclasses when
     * unmarshalling.
     */
    public StartTaskResponse() {
    }

    public StartTaskResponse(String correlationId, Integer taskId, ResponseCode responseCode, String error) {
        this.correlationId = correlationId;
        this.taskId = taskId;
        this.responseCode = responseCode;
        this.error = error;
    }

    /**
     * Annotated here because the getter is what JAXB binds; the setter alone carries no
     * annotation.
     */
    @XmlAttribute
    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @XmlAttribute
    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    @XmlAttribute
    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    @XmlAttribute
    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("StartTaskResponse [correlationId=").append(correlationId).append(", taskId=").append(taskId)
                .append(", responseCode=").append(responseCode).append(", error=").append(error).append("]");
        return builder.toString();
    }
}
