/*
 * One-argument callback that Pulse.Initialize fires with an answer or an error text.
 */
package com.torviria.pulseandroid;

/**
 * Callback implemented on the C# side through a Java proxy.
 */
public interface CSharpAction
{
    void Invoke(String value);
}
