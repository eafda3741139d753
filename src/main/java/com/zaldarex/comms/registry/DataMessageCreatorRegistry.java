package com.zaldarex.comms.registry;

import com.zaldarex.comms.api.data.DataMessage;
import com.zaldarex.comms.api.data.DataMessageCreator;
import com.zaldarex.comms.catalog.NoThreadToRunIterationEvent;
import com.zaldarex.comms.catalog.RunIteration;
import com.zaldarex.comms.catalog.RunIterationResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The creator of every data message in the catalog, by its int type.
 */
public class DataMessageCreatorRegistry {
    private static final Map<Integer, DataMessageCreator<? extends DataMessage>> CREATORS = new HashMap<>();

    static {
        register(new RunIteration.Creator());
        register(new RunIterationResponse.Creator());
        register(new NoThreadToRunIterationEvent.Creator());
    }

    private static void register(DataMessageCreator<? extends DataMessage> creator) {
        CREATORS.put(creator.getMessageType(), creator);
    }

    /**
     * @return the creator, or null for a type that no message has
     */
    public static DataMessageCreator<? extends DataMessage> getCreatorForType(int type) {
        return CREATORS.get(type);
    }
}
