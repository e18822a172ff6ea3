/* Stand-in for the PiracyChecker library (see PiracyChecker): the result of a check. */
package com.github.javiersantos.piracychecker.enums;

public interface PiracyCheckerCallback {
    void allow();

    void dontAllow(PiracyCheckerError error);
}
