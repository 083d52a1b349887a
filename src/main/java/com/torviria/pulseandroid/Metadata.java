/*
 * Shared metadata string, null until set, sent with the initialize and playtime requests.
 */
package com.torviria.pulseandroid;

/**
 * Metadata set by the game; PulsePayload.Create copies it into every payload.
 */
public class Metadata
{
    public static volatile String value;
}
