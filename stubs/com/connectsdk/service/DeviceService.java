/* Stand-in for the Connect SDK (see DLNAService): the base of a device's services. */
package com.connectsdk.service;

public class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE
    }
}
