/*
 * Posts JSON bodies over HttpURLConnection to the server addresses that URLService gives. post
 * makes one blocking request and either returns the answer text or throws. send wraps post so that
 * a failure only reaches the error log, and transmitPulse and transmitMMPInformation choose the
 * address and go through send. Everything runs on the calling thread.
 */
package com.torviria.pulseandroid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class NetworkService
{
    /**
     * Sends on the caller's thread; QueueService gives each dispatch a thread of its own.
     */
    public static void transmitPulse(PulsePayload payload)
    {
        // A payload with an assertion goes to the verified address, and one without goes to the
        // unsafe address.
        String url = payload.assertion != null ? URLService.getPulseVerifiedURL() : URLService.getPulseUnsafeURL();
        send(url, payload.serialize());
    }

    public static void transmitMMPInformation(String payload)
    {
        send(URLService.getAdjustInformationURL(), payload);
    }

    /**
     * A failed send is logged, never thrown.
     */
    static void send(String url, String body)
    {
        try {
            post(url, body);
        } catch (IOException e) {
            Logger.logError("Sending to " + url + " failed: " + e.getMessage());
        }
    }

    /**
     * POSTs a JSON body and returns the answer; an answer that is not 2xx is thrown with its text.
     */
    static String post(String url, String body) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connecting and reading each give up after 10 s, at which point post throws.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            // Closing the stream finishes the body; getResponseCode then sends the request and
            // waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            boolean success = code >= 200 && code < 300;
            // A failed answer is read from the error stream. For example, a 400 with the text
            // "deviceId is missing" is thrown as "HTTP 400: deviceId is missing", and that text is
            // what Pulse.Initialize passes to its error callback.
            String answer = read(success ? connection.getInputStream() : connection.getErrorStream());
            if (!success) {
                throw new IOException("HTTP " + code + ": " + answer);
            }
            Logger.log("Sent to " + url + ", answer: " + answer);
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream stream) throws IOException
    {
        // getErrorStream can return null when the server sent no body, and that case reads as an
        // empty answer.
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
