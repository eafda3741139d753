package com.zaldarex.comms.api;

/**
 * A message that a reply can be matched to by its correlation id.
 */
public interface CorrelatedMessage extends Message {
    String getCorrelationId();

    void setCorrelationId(String correlationId);
}
