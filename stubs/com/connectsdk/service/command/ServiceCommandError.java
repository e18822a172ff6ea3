/* Stand-in for the Connect SDK (see com.connectsdk.service.DLNAService): a failed command. */
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {
    public ServiceCommandError(String message) {
        super(message);
    }
}
