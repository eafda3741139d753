/*
 * Converts a response that lists resource details to and from XML with JAXB. The outer message
 * carries a correlation id as an attribute and a list of Details elements. Each Details holds
 * either resource data (id, path, type and input and output Tag lists) or an error text, and
 * detailsType says which. Creator rebuilds an instance from a received DOM node, while
 * populateMessage writes this object into a root element supplied by the XMLMessage base. Both
 * paths share one JAXBContext built when the class loads, and if that build failed both report the
 * exception stored then.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.CorrelatedMessage;
import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlRootElement
public class GetResourceDetailsResponse extends XMLMessage implements CorrelatedMessage {

    /**
     * One entry of the response, answering the pattern held in resourcePattern; a reader checks
     * detailsType to know whether to read id, path, type and the tag lists, or the error field.
     */
    @XmlRootElement
    public static class Details {
        private String resourcePattern;
        private DetailsType detailsType;
        private String id;
        private String path;
        private String type;
        private String error;

        private List<Tag> inputTags;
        private List<Tag> outputTags;

        /**
         * Marked for JAXB so the constant name is written as the element text and parsed back from
         * it.
         */
        @XmlEnum
        public static enum DetailsType {
            RESOURCE,
            ERROR
        }

        /**
         * JAXB needs a no-argument constructor to create the object before filling its properties
         * from XML.
         */
        public Details() {
        }

        public Details(String resourcePattern) {
            super();
            this.resourcePattern = resourcePattern;
        }

        @XmlElement
        public String getResourcePattern() {
            return resourcePattern;
        }

        public void setResourcePattern(String resourcePattern) {
            this.resourcePattern = resourcePattern;
        }

        @XmlElement
        public DetailsType getDetailsType() {
            return detailsType;
        }

        public void setDetailsType(DetailsType detailsType) {
            this.detailsType = detailsType;
        }

        @XmlElement
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @XmlElement
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        @XmlElement
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @XmlElement
        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

        /**
         * Each list item is written as its own inputTags element holding a Tag; a null list writes
         * no element.
         */
        @XmlElement
        public List<Tag> getInputTags() {
            return inputTags;
        }

        public void setInputTags(List<Tag> tags) {
            this.inputTags = tags;
        }

        @XmlElement
        public List<Tag> getOutputTags() {
            return outputTags;
        }

        public void setOutputTags(List<Tag> tags) {
            this.outputTags = tags;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Details [resourcePattern=").append(resourcePattern).append(", detailsType=")
                    .append(detailsType).append(", id=").append(id).append(", path=").append(path).append(", type=")
                    .append(type).append(", error=").append(error).append(", inputTags=").append(inputTags)
                    .append(", outputTags=").append(outputTags).append("]");
            return builder.toString();
        }
    }

    /**
     * A named tag with a description and a default value, used in both the input and output tag
     * lists of Details.
     */
    @XmlRootElement
    public static class Tag {
        private String name;

        private String description;
        private String defaultValue;

        @XmlElement
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @XmlElement
        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Tag [name=").append(name).append(", description=").append(description)
                    .append(", defaultValue=").append(defaultValue).append("]");
            return builder.toString();
        }
    }

    /**
     * Registered under the same TYPE that getType reports, so the message a sender writes is
     * matched with this reader.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public GetResourceDetailsResponse createFromNode(Node node) throws MessageProcessingException {
            try {
                // A new Unmarshaller per call, because JAXB unmarshallers are not thread-safe
                // while the shared context is.
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (GetResourceDetailsResponse) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    /**
     * After the static block exactly one of these is non-null: the context when setup worked, or
     * the wrapped exception when it failed.
     */
    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            // Failure is kept rather than thrown so that loading the class never fails; the error
            // surfaces on the first marshal or unmarshal instead.
            c = JAXBContext.newInstance(GetResourceDetailsResponse.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * Returned both by getType and by Creator.getMessageType.
     */
    public static String TYPE = "getResourceTypesResponse";

    private String correlationId;

    /**
     * Null until set; JAXB then writes no details elements.
     */
    private List<Details> details;

    public GetResourceDetailsResponse() {
    }

    public GetResourceDetailsResponse(String correlationId) {
        this.correlationId = correlationId;
    }

    @XmlAttribute
    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @XmlElement
    public List<Details> getDetails() {
        return details;
    }

    public void setDetails(List<Details> details) {
        this.details = details;
    }

    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            // Marshals this whole object under the given root element; a fresh Marshaller each
            // time for the same thread-safety reason as in Creator.
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(this, rootElement);
        } catch (JAXBException e) {
            throw new MessageProcessingException(e);
        } catch (NullPointerException e) {
            // Reached when context is null because setup failed; rethrows that setup exception.
            throw createException;
        }
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetResourceDetailsResponse [correlationId=").append(correlationId).append(", details=")
                .append(details).append("]");
        return builder.toString();
    }
}
