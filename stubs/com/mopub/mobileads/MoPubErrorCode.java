/* Stand-in for the MoPub ad SDK (see com.mopub.common.MoPub): why an ad did not load. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only value here; the SDK defines many more.
     */
    NO_FILL
}
