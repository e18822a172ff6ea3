/* Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): the capabilities asked for. */
package com.connectsdk.discovery;

public class CapabilityFilter {
    /**
     * The capabilities are ignored here; the SDK uses them to filter devices.
     */
    public CapabilityFilter(String... capabilities) {
    }
}
