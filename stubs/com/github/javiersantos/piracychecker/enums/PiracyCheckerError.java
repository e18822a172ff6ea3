/* Stand-in for the PiracyChecker library (see PiracyChecker): why a check was refused. */
package com.github.javiersantos.piracychecker.enums;

public enum PiracyCheckerError {
    LICENSE_SERVER_UNREACHABLE("The licence server can't be reached, so the licence is not verified.");

    private final String text;

    PiracyCheckerError(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
