/* Stand-in for the PiracyChecker library (see PiracyChecker): the installer LicenseChecker names. */
package com.github.javiersantos.piracychecker.enums;

public enum InstallerID {
    /**
     * Only value here; the library also lists other stores.
     */
    GOOGLE_PLAY
}
