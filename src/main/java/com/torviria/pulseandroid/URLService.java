/*
 * Chooses the base URL for requests from two static ints and appends fixed paths to it. An
 * environment type of 0 always gives the sandbox URL; otherwise an endpoint type of 0 gives the
 * gateway and any other value gives the load balancer. The adjust-information URL is fixed and
 * ignores both settings.
 */
package com.torviria.pulseandroid;

public class URLService
{
    /**
     * With both defaults at 1, getBaseURL returns the load balancer URL.
     */
    public static int endpointType = 1;
    public static int environmentType = 1;

    private static final String GatewayURL = "https://gateway.pulse.example/dev/v2";
    private static final String LoadBalancerURL = "https://api.pulse.example";
    private static final String AdjustInformationURL = "https://lambda.pulse.example/adjustInformation";

    private static final String SandboxURL = "https://staging.api.pulse.example";
    
    public static String getBaseURL()
    {
        if (endpointType == 0) {
            if (environmentType == 0) {
                Logger.log("baseURL: Sandbox");
                return SandboxURL;
            }
            Logger.log("baseURL: Gateway");
            return GatewayURL;
        } else if (endpointType == 1) {
            if (environmentType == 0) {
                Logger.log("baseURL: Sandbox");
                return SandboxURL;
            }
            Logger.log("baseURL: LoadBalancer");
            return LoadBalancerURL;
        }
        // Endpoint types other than 0 and 1 land here, where the sandbox still takes priority.
        if (environmentType == 0) {
            Logger.log("baseURL: Sandbox");
            return SandboxURL;
        }
        Logger.log("Endpoint unknown. will use baseURL: Gateway");
        return LoadBalancerURL;
    }
    public static String getDeviceCreationURL()
    {
        // Each getter calls getBaseURL, so the settings are read, and the choice is logged, at the
        // time of the call.
        return getBaseURL() + "/android/createUser";
    }
    public static String getPlaytimeURL()
    {
        return getBaseURL() + "/general/playtime";
    }
    public static String getServerTimeURL()
    {
        return getBaseURL() + "/general/time";
    }
    public static String getPulseUnsafeURL()
    {
        return getBaseURL() + "/android/unsafePulse";
    }

    public static String getAdjustInformationURL()
    {
        return AdjustInformationURL;
    }
    public static String getPulseVerifiedURL()
    {
        return getBaseURL() + "/android/pulse";
    }
}
