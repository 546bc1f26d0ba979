/*
 * Checks that logging with AbbiLog enabled writes the history to a file, that uploading the file
 * delivers the formatted line to the stub server, and that the file is deleted afterwards.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.stubserver.Received;
import abbi.io.stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbbiLogTest {

    // "Send Logs": the log history goes to a file that is uploaded to the server, then removed
    @Test
    public void historyIsUploadedAsAFile() throws Exception {
        StubServer server = TestSdk.start();
        try {
            // The flag is static, so it is reset in the finally block to keep later tests from
            // logging.
            AbbiLog.enabled = true;
            AbbiLog.info("hello %s", "log");
            File file = AbbiLog.getLogFile();
            new PromotionService().uploadFile(server.baseUrl() + "api/private/apps/3001/logs?auth=t", file, "acc", "t");
            List<Received> got = server.await("private/apps/3001/logs", 1, 10000);
            assertEquals(1, got.size());
            // Each logged line carries the class and the calling method before the formatted
            // message.
            assertTrue(got.get(0).body.contains("GuideKit: abbi.io.abbisdk.AbbiLogTest: historyIsUploadedAsAFile(): hello log"));
            // Removal happens after the upload, so the test waits for it rather than checking at
            // once.
            TestSdk.idleUntil(() -> !file.exists());
        } finally {
            AbbiLog.enabled = false;
            server.stop();
        }
    }
}
