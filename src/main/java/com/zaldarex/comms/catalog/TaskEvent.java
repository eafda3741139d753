/*
 * Defines the task progress message and its round trip. XMLMessage.toStream writes the outer
 * element with TYPE, populateMessage marshals taskId, phase and state as attributes with the
 * shared static JAXBContext, and the nested Creator, matched by TYPE, reads them back. For
 * example, new TaskEvent(7, Phase.COMPLETE, State.FAIL) is written as <message
 * type="taskEvent"><taskEvent taskId="7" phase="COMPLETE" state="FAIL"/></message>, with
 * attributes in no guaranteed order.
 */
package com.zaldarex.comms.catalog;

import com.zaldarex.comms.api.MessageProcessingException;
import com.zaldarex.comms.api.xml.XMLMessage;
import com.zaldarex.comms.api.xml.XMLMessageCreator;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reports a phase of a task that an OK RunResourceResponse started, by its task id; the state is
 * set once the task is complete.
 */
@XmlRootElement
public class TaskEvent extends XMLMessage {
    /**
     * Written by constant name, so the phase attribute reads INITIALISED or COMPLETE.
     */
    @XmlEnum
    public static enum Phase {
        INITIALISED, COMPLETE
    }

    /**
     * A null state writes no attribute, so such an event carries only taskId and phase.
     */
    @XmlEnum
    public static enum State {
        PASS, FAIL
    }

    /**
     * Stateless; it reads through the enclosing class's static context.
     */
    public static class Creator implements XMLMessageCreator {
        @Override
        public TaskEvent createFromNode(Node node) throws MessageProcessingException {
            try {
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (TaskEvent) unmarshaller.unmarshal(node);
            } catch (JAXBException e) {
                throw new MessageProcessingException(e);
            } catch (NullPointerException e) {
                // Reached when the context failed to build and is null; the saved JAXB error
                // replaces the NullPointerException.
                throw createException;
            }
        }

        @Override
        public String getMessageType() {
            return TYPE;
        }
    }

    private static final JAXBContext context;
    private static final MessageProcessingException createException;
    static {
        JAXBContext c = null;
        MessageProcessingException e = null;
        try {
            c = JAXBContext.newInstance(TaskEvent.class);
        } catch (JAXBException ex) {
            e = new MessageProcessingException(ex);
        }
        context = c;
        createException = e;
    }
    /**
     * The key that getType writes and Creator.getMessageType reports; the reader needs both to be
     * equal.
     */
    public static String TYPE = "taskEvent";

    /**
     * A primitive int, so the taskId attribute is always written, and an element without it reads
     * back as 0.
     */
    private int taskId;
    private Phase phase;
    private State state;

    /**
     * JAXB uses this constructor to create the event when unmarshalling.
     */
    public TaskEvent() {
    }

    public TaskEvent(int taskId, Phase phase, State state) {
        this.taskId = taskId;
        this.phase = phase;
        this.state = state;
    }

    @XmlAttribute
    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    @XmlAttribute
    public Phase getPhase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    @XmlAttribute
    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    protected void populateMessage(Element rootElement) throws MessageProcessingException {
        try {
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(this, rootElement);
        } catch (JAXBException e) {
            throw new MessageProcessingException(e);
        } catch (NullPointerException e) {
            throw createException;
        }
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return "TaskEvent [taskId=" + taskId + ", phase=" + phase + ", state=" + state + "]";
    }
}
