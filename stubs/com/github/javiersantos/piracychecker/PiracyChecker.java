/*
 * Stand-in for the PiracyChecker library, which no registry here serves: only the members that
 * LicenseChecker calls. There is no licence server, so every check is refused.
 */
package com.github.javiersantos.piracychecker;

import android.content.Context;

import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

public class PiracyChecker {
    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
    }

    /**
     * The argument is dropped here, as in the next two setters; the library keeps it for its
     * checks.
     */
    public PiracyChecker enableGooglePlayLicensing(String licenseKey) {
        return this;
    }

    public PiracyChecker enableSigningCertificate(String signature) {
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID installerId) {
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Always refuses: no licence server can be reached here. */
    public void start() {
        if (callback != null) {
            callback.dontAllow(PiracyCheckerError.LICENSE_SERVER_UNREACHABLE);
        }
    }
}
