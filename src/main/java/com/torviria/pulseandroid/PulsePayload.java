/*
 * Holds the JSON body of a pulse: metadata, a timestamp, an array of data strings and an
 * assertion, serialized by Jackson under the names given in @JsonProperty. Create fills in
 * metadata and time, then WithData and WithAssertion fill the rest and return the same instance
 * for chaining. serialize and deserialize convert to and from JSON, logging failures and returning
 * "{}" or null instead of throwing.
 */
package com.torviria.pulseandroid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class PulsePayload {
    @JsonProperty("metadata")
    String metadata;

    @JsonProperty("dataTimestamp")
    String dataTimestamp;

    @JsonProperty("data")
    String[] data;

    @JsonProperty("assertion")
    String assertion;


    static PulsePayload Create()
    {
        PulsePayload payload = new PulsePayload();
        // The metadata is copied when the payload is built, so a later _SetMetadata does not
        // change payloads that already exist.
        payload.metadata = Metadata.value;

        // Epoch milliseconds as a decimal string.
        payload.dataTimestamp =  Long.toString(System.currentTimeMillis());
        return payload;
    }
    /**
     * Builds a payload with fixed encoded metadata and data and an assertion that is literally
     * "invalid_assertion".
     */
    static PulsePayload Mock()
    {
        PulsePayload payload = PulsePayload.Create();
        payload.dataTimestamp =  Long.toString(System.currentTimeMillis());

        payload.metadata = "eyJkZXZpY2VJZCI6IjBCRUI2QjVFLTFDNzYtNDE5OS04NzRFLUQyQTYzMzlGNzI3OCIsIm9zIjoiaU9TIDE4LjEuMSIsImRldmljZU1vZGVsIjoiaVBob25lMTIsMSIsImNvdW50cnlDb2RlIjoiVFIiLCJhcHBJZGVudGlmaWVyIjoiY29tLmh5cGVybW9ua2dhbWVzLlZJUENvbnZveSIsImZpcnN0Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUiLCJpc0ZpcnN0Qm9vdCI6IlRydWUiLCJjdXJyZW50Qm9vdEJ1aWxkTnVtYmVyIjoiMS4wLjUifQ==";
        payload.data = new String[] { "eyJuYW1lIjoiT3BlblRpbWUiLCJEYXRhIjp7Ik9wZW5UaW1lIjoiNy41MjA2MjQifX0" };
        payload.assertion = "invalid_assertion";
        return payload;
    }

    public PulsePayload WithData(String[] data)
    {
        // Stores the caller's array itself, so later changes to that array show up in the payload;
        // QueueService passes it a fresh array.
        this.data = data;
        return this;
    }
    public PulsePayload WithData(String data)
    {
        // A single item becomes a one-element array, so the JSON shape is the same as for a batch.
        this.data = new String[] { data };
        return this;
    }
    public PulsePayload WithAssertion(String assertion)
    {
        this.assertion = assertion;
        return this;
    }

    public String serialize() {
        System.out.println("METADATA " + this.metadata);
        System.out.println("TIMESTAMP " + this.dataTimestamp);
        ObjectMapper mapper = new ObjectMapper();
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            Logger.logError("JSON serialization error: " + e.getMessage());
            // Callers get an empty JSON object rather than an exception when serialization fails.
            return "{}";
        }
    }

    public static PulsePayload deserialize(String json) {
        
        ObjectMapper mapper = new ObjectMapper();
        try {
            // Uses the implicit no-argument constructor; with Jackson's defaults, an unknown
            // property fails the read and null is returned.
            return mapper.readValue(json, PulsePayload.class);
        } catch (Exception e) {
            Logger.logError("JSON deserialization error: " + e.getMessage());
            return null;
        }
    }
}
