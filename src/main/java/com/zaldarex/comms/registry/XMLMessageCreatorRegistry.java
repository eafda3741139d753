/*
 * Maps each XML message type key to the creator that builds that message, filling the map once in
 * a static initializer so that lookups need no setup call. Each creator is stored under the key it
 * reports itself, so the keys come from the creators and are not written here.
 */
package com.zaldarex.comms.registry;

import com.zaldarex.comms.api.xml.XMLMessageCreator;
import com.zaldarex.comms.catalog.ClientGoodbye;
import com.zaldarex.comms.catalog.ClientHello;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.EngineRunResource;
import com.zaldarex.comms.catalog.EngineRunResourceResponse;
import com.zaldarex.comms.catalog.EngineStopExecutionResponse;
import com.zaldarex.comms.catalog.EngineStopExecutions;
import com.zaldarex.comms.catalog.EngineUpdateResource;
import com.zaldarex.comms.catalog.GetResourceDetails;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.RunResource;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * The creator of every XML message in the catalog, by its type key.
 */
public class XMLMessageCreatorRegistry {
    /**
     * Written only while the class initializes and only read after that; the class-initialization
     * lock makes those writes visible to every later caller of getCreatorForType.
     */
    private static final Map<String, XMLMessageCreator> CREATORS = new HashMap<>();

    static {
        register(new ClientHello.Creator());
        register(new ClientGoodbye.Creator());
        register(new CloseWorkspace.Creator());
        register(new EngineRunResource.Creator());
        register(new EngineRunResourceResponse.Creator());
        register(new EngineStopExecutions.Creator());
        register(new EngineStopExecutionResponse.Creator());
        register(new EngineUpdateResource.Creator());
        register(new GetResourceDetails.Creator());
        register(new GetResourceDetailsResponse.Creator());
        register(new ProjectEvent.Creator());
        register(new RunResource.Creator());
        register(new RunResourceResponse.Creator());
        register(new TaskEvent.Creator());
    }

    private static void register(XMLMessageCreator creator) {
        // If two creators report the same key, put keeps the one registered later, so the order of
        // the static block decides which one a lookup returns.
        CREATORS.put(creator.getMessageType(), creator);
    }

    /**
     * @return the creator, or null for a key that no message has
     */
    public static XMLMessageCreator getCreatorForType(String type) {
        return CREATORS.get(type);
    }
}
