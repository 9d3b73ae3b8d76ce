/*
 * Checks GzipBase64 under Robolectric, which supplies android.util.Base64: compressing then
 * decompressing a section's JSON must give the same text back.
 */
package util.gzip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backup's section payload: BackupHelper compresses a night's JSON, SyncHelper restores it. */
@RunWith(RobolectricTestRunner.class)
public class GzipBase64Test {

    @Test
    public void sectionJsonSurvivesTheBackupRoundTrip() throws Exception {
        String json = "{\"sectionStartId\":1718000000000,\"samples\":[40.5,41.0,39.8],\"note\":\"ok\"}";
        String packed = GzipBase64.compress(json);
        assertEquals(json, GzipBase64.decompress(packed));
    }

    @Test
    public void aPayloadOfOnlyTheLengthPrefixIsEmpty() throws Exception {
        // Base64 (flag 0, DEFAULT) of four zero bytes, a length prefix with no data after it,
        // which decompress must turn into an empty string.
        assertEquals("", GzipBase64.decompress(android.util.Base64.encodeToString(new byte[4], 0)));
    }
}
