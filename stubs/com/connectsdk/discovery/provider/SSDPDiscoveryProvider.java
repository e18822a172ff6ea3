/* Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): the SSDP discovery kind. */
package com.connectsdk.discovery.provider;

/**
 * An empty class here, whereas the Connect SDK's class runs the SSDP search.
 */
public class SSDPDiscoveryProvider {
}
