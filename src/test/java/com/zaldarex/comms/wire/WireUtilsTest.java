/*
 * Tests WireUtils framing and message encoding. Messages go out as chunks: a hex size line, CRLF,
 * the body, CRLF, and then an empty terminating chunk "0\r\n\r\n". The tests compare exact bytes
 * for one message and read a message split across two chunks. They also check that framing errors
 * raise IOException while unreadable bodies raise MessageProcessingException, and they round-trip
 * each catalog message through the shared roundTrip helper. A final test reads two messages from
 * one stream.
 */
package com.zaldarex.comms.wire;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.api.MessageProcessingException;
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
import com.zaldarex.comms.catalog.GetResourceDetailsResponse.Details;
import com.zaldarex.comms.catalog.GetResourceDetailsResponse.Tag;
import com.zaldarex.comms.catalog.NoThreadToRunIterationEvent;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.RunIteration;
import com.zaldarex.comms.catalog.RunIterationResponse;
import com.zaldarex.comms.catalog.RunResource;
import com.zaldarex.comms.catalog.RunResourceResponse;
import com.zaldarex.comms.catalog.TaskEvent;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;
import com.zaldarex.comms.catalog.beans.PassThroughConfig;
import com.zaldarex.comms.catalog.beans.Property;
import com.zaldarex.comms.catalog.beans.ResponseTimeConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WireUtilsTest {

    /** Writes the message and reads it back through the chunk framing. */
    @SuppressWarnings("unchecked")
    private static <T extends Message> T roundTrip(T message) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WireUtils.writeMessage(message, out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        Message read = WireUtils.readMessage(in);
        // A stream left holding bytes would make the next readMessage on a shared stream start
        // mid-frame, which readsConsecutiveMessagesFromOneStream depends on not happening.
        assertEquals(0, in.available(), "the terminator chunk is consumed");
        // Exact class equality, not instanceof, so the cast to T below can only return an object
        // of the class that was written.
        assertEquals(message.getClass(), read.getClass());
        return (T) read;
    }

    private static Message read(String wire) throws Exception {
        // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so tests can put raw bytes
        // such as \0 straight into the string.
        return WireUtils.readMessage(new ByteArrayInputStream(wire.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * Pins the exact bytes, so any change to the chunk layout or the encoding of this message
     * fails here.
     */
    @Test
    void framesOneChunkAndTheEmptyTerminator() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WireUtils.writeMessage(new NoThreadToRunIterationEvent("c", 7), out);
        // Fifteen bytes in all (4 + 2 + 1 + 4 + 4), with the constructor's "c" and 7 inside, which
        // is why the header below is "f", the hex for 15.
        byte[] body = { 0, 0, 0, 4, 0, 1, 'c', 0, 0, 0, 7, -1, -1, -1, -1 };
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("f\r\n".getBytes(StandardCharsets.US_ASCII));
        expected.write(body);
        // The first CRLF closes the data chunk; "0\r\n\r\n" is the zero-length chunk that ends the
        // message.
        expected.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }

    @Test
    void readsAMessageSplitOverSeveralChunks() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // toStream writes the bare body with no framing, so the test can frame it by hand.
        new RunResource("c1", "a/b.test", "env").toStream(out);
        byte[] xml = out.toByteArray();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // Splitting at byte 10 into two chunks means readMessage has to join chunk bodies until
        // the empty chunk before it parses anything.
        ChunkUtils.writeChunk(xml, 0, 10, wire);
        ChunkUtils.writeChunk(xml, 10, xml.length - 10, wire);
        ChunkUtils.writeEmptyChunk(wire);
        RunResource read = (RunResource) WireUtils.readMessage(new ByteArrayInputStream(wire.toByteArray()));
        assertEquals("a/b.test", read.getResource());
    }

    @Test
    void rejectsBadFraming() {
        // 'z' is not a hex digit, and the message reports its character code, 122.
        IOException badHeader = assertThrows(IOException.class, () -> read("z\r\n<x/>\r\n0\r\n\r\n"));
        assertEquals("Unable to determine chunk size - invalid character: 122", badHeader.getMessage());
        // The header promises 4 bytes and "<x/>" supplies them, but "XX" stands where the CRLF
        // closing the chunk must be.
        assertThrows(IOException.class, () -> read("4\r\n<x/>XX0\r\n\r\n"));
        // The framing is valid here, so the failure comes from the body's unrecognised format and
        // is a MessageProcessingException rather than an IOException.
        MessageProcessingException unknown = assertThrows(MessageProcessingException.class, () -> read("1\r\nX\r\n0\r\n\r\n"));
        assertEquals("Bad message received: unknown format", unknown.getMessage());
        // An empty stream ends before any chunk header can be read.
        assertThrows(IOException.class, () -> read(""));
        // A well-formed four-byte chunk whose body still cannot be decoded as a message, so this
        // also fails past the framing layer.
        assertThrows(MessageProcessingException.class, () -> read("4\r\n" + "\0\0\0\u0063" + "\r\n0\r\n\r\n"));
    }

    /**
     * Where a message holds nested lists, the test compares the toString of the original with that
     * of the copy instead of checking each field.
     */
    @Test
    void xmlCatalogRoundTrips() throws Exception {
        assertEquals("id1", roundTrip(new ClientHello("id1")).getClientId());
        assertEquals("id1", roundTrip(new ClientGoodbye("id1")).getClientId());
        // CloseWorkspace carries no fields, so this only checks that the class comes back.
        roundTrip(new CloseWorkspace());

        TaskEvent taskEvent = roundTrip(new TaskEvent(3, TaskEvent.Phase.COMPLETE, TaskEvent.State.FAIL));
        assertEquals(3, taskEvent.getTaskId());
        assertEquals(TaskEvent.Phase.COMPLETE, taskEvent.getPhase());
        assertEquals(TaskEvent.State.FAIL, taskEvent.getState());

        ProjectEvent projectEvent = roundTrip(new ProjectEvent(ProjectEvent.EventType.PROJECT_OPENED, "p1", "name"));
        assertEquals(ProjectEvent.EventType.PROJECT_OPENED, projectEvent.getEventType());
        assertEquals("p1", projectEvent.getProjectId());

        RunResource runResource = roundTrip(new RunResource("c1", "a.test", "env"));
        assertEquals("c1", runResource.getCorrelationId());
        assertEquals("env", runResource.getEnvironment());

        RunResourceResponse runResponse = roundTrip(new RunResourceResponse("c1", 5, ResponseCode.RESOURCE_NOT_FOUND, "missing"));
        assertEquals("c1", runResponse.getCorrelationId());
        assertEquals(Integer.valueOf(5), runResponse.getTaskId());
        assertEquals(ResponseCode.RESOURCE_NOT_FOUND, runResponse.getResponseCode());
        assertEquals("missing", runResponse.getError());

        EngineRunResource engineRun = new EngineRunResource("c2", "r", "t", "e", "x", "res");
        Property property = new Property();
        property.setName("n");
        property.setValue("v");
        PassThroughConfig passThrough = new PassThroughConfig();
        passThrough.setSwitchId("s");
        passThrough.setProperties(List.of(property));
        ResponseTimeConfig responseTime = new ResponseTimeConfig();
        responseTime.setResponseTime(250);
        engineRun.setPassThroughConfigs(List.of(passThrough));
        engineRun.setResponseTimeConfigs(List.of(responseTime));
        // The same Property appears twice, and the size check below confirms that equal entries
        // are not merged on the way through.
        engineRun.setStubProperties(List.of(property, property));
        EngineRunResource engineRunRead = roundTrip(engineRun);
        assertEquals(engineRun.toString(), engineRunRead.toString());
        assertEquals(2, engineRunRead.getStubProperties().size());

        EngineRunResourceResponse engineRunResponse = roundTrip(new EngineRunResourceResponse("c3", "x", EngineResponseCode.LAUCNH_ERROR, "e"));
        assertEquals(EngineResponseCode.LAUCNH_ERROR, engineRunResponse.getResponseCode());
        assertEquals("x", engineRunResponse.getExecutionId());

        // List equality is ordered, so this also checks that execution ids keep their order.
        assertEquals(List.of("x1", "x2"), roundTrip(new EngineStopExecutions("c4", List.of("x1", "x2"))).getExecutionIds());
        EngineStopExecutionResponse stopResponse = roundTrip(new EngineStopExecutionResponse("c5", "x1", ResponseCode.NO_SUCH_TASK, "none"));
        assertEquals(ResponseCode.NO_SUCH_TASK, stopResponse.getResponseCode());

        EngineUpdateResource update = new EngineUpdateResource("c6", "x1");
        update.setResponseTimeConfigs(List.of(responseTime));
        update.setStubProperties(List.of(property));
        assertEquals(update.toString(), roundTrip(update).toString());

        GetResourceDetails details = roundTrip(new GetResourceDetails("c7", List.of("a.test", "b.test")));
        assertEquals(List.of("a.test", "b.test"), details.getResources());

        GetResourceDetailsResponse response = new GetResourceDetailsResponse("c8");
        Details found = new Details("a.test");
        found.setDetailsType(Details.DetailsType.RESOURCE);
        found.setId("id");
        found.setPath("/p/a.test");
        found.setType("test");
        Tag tag = new Tag();
        tag.setName("tag");
        tag.setDefaultValue("1");
        found.setInputTags(List.of(tag));
        // Output tags repeat the same Tag, as with the stub properties above.
        found.setOutputTags(List.of(tag, tag));
        // An ERROR entry sets only the error text and no id, path or type, so the response mixes
        // both detail kinds.
        Details error = new Details("b.test");
        error.setDetailsType(Details.DetailsType.ERROR);
        error.setError("not found");
        response.setDetails(List.of(found, error));
        assertEquals(response.toString(), roundTrip(response).toString());
    }

    /**
     * Round-trips the messages written in the binary body form, like the one whose bytes are fixed
     * above.
     */
    @Test
    void dataCatalogRoundTrips() throws Exception {
        // Mixed tag values: the Integer 3 comes back as the string "3", and the null keeps its
        // place in the second slot.
        RunIteration iteration = new RunIteration("c1", 4, Arrays.asList("a", null, 3));
        iteration.setIterationId("it-9");
        RunIteration iterationRead = roundTrip(iteration);
        assertEquals("c1", iterationRead.getCorrelationId());
        assertEquals(4, iterationRead.getTaskId());
        assertEquals(Arrays.asList("a", null, "3"), iterationRead.getTagValues());
        assertEquals("it-9", iterationRead.getIterationId());

        // Built without tag values or an iteration id, both read back as null rather than as empty
        // values.
        RunIteration bare = roundTrip(new RunIteration("c2", 5));
        assertNull(bare.getTagValues());
        assertNull(bare.getIterationId());

        RunIterationResponse withError = roundTrip(new RunIterationResponse("c3", ResponseCode.INVALID_TAG_VALUES, "bad"));
        assertEquals(ResponseCode.INVALID_TAG_VALUES, withError.getResponseCode());
        assertEquals("bad", withError.getError());
        // A null error must come back as null, not as an empty or literal string.
        RunIterationResponse withoutError = roundTrip(new RunIterationResponse("c4", ResponseCode.OK, null));
        assertEquals("c4", withoutError.getCorrelationId());
        assertNull(withoutError.getError());

        NoThreadToRunIterationEvent event = roundTrip(new NoThreadToRunIterationEvent("c5", 6));
        assertEquals("c5", event.getCorrelationId());
        assertEquals(6, event.getTaskId());
    }

    /**
     * Two framed messages sit back to back, so each readMessage must stop at its own terminator
     * chunk and leave the next message whole.
     */
    @Test
    void readsConsecutiveMessagesFromOneStream() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WireUtils.writeMessage(new RunIterationResponse("c1", ResponseCode.OK, null), out);
        WireUtils.writeMessage(new ClientHello("next"), out);
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertInstanceOf(RunIterationResponse.class, WireUtils.readMessage(in));
        assertEquals("next", ((ClientHello) WireUtils.readMessage(in)).getClientId());
    }
}
