/*
 * Checks without a device how IabResult builds its message from a response code and which codes
 * count as success, and that SkuDetails parses a product's JSON and gives an empty string for
 * fields that are absent.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IabRulesTest {

    @Test
    public void resultsDescribeTheirResponseAndOnlyZeroSucceeds() {
        // A blank message of one space is expected to give the response description alone, while a
        // real message gets " (response: OK)" appended.
        assertEquals(IabHelper.getResponseDesc(3), new IabResult(3, " ").getMessage());
        assertEquals("Setup done. (response: OK)", new IabResult(0, "Setup done.").getMessage());
        assertTrue(new IabResult(0, null).isSuccess());
        assertTrue(new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, null).isFailure());
    }

    @Test
    public void skuDetailsTakeMissingFieldsAsEmpty() throws Exception {
        SkuDetails details = new SkuDetails("{\"productId\":\"p\",\"price\":\"1 €\"}");
        assertEquals("p", details.getSku());
        assertEquals("", details.getTitle());
    }
}
