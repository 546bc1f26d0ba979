package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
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
            AbbiLog.enabled = true;
            AbbiLog.info("hello %s", "log");
            File file = AbbiLog.getLogFile();
            new PromotionService().uploadFile(server.baseUrl() + "api/private/apps/3001/logs?auth=t", file, "acc", "t");
            List<Received> got = server.await("private/apps/3001/logs", 1, 10000);
            assertEquals(1, got.size());
            assertTrue(got.get(0).body.contains("GuideKit: abbi.io.abbisdk.AbbiLogTest: historyIsUploadedAsAFile(): hello log"));
            TestSdk.idleUntil(() -> !file.exists());
        } finally {
            AbbiLog.enabled = false;
            server.stop();
        }
    }

    // only while enabled; the last 1000 lines are kept, errors marked; cleared on demand
    @Test
    public void historyKeepsTheLastLines() throws Exception {
        AbbiLog.clearHistory();
        AbbiLog.debug("not kept");
        AbbiLog.enabled = true;
        try {
            for (int i = 0; i < 1005; i++) {
                AbbiLog.debug("line %d", i);
            }
            AbbiLog.error("bad");
            List<String> lines = Files.readAllLines(AbbiLog.getLogFile().toPath());
            assertEquals(1000, lines.size());
            assertTrue(lines.get(0).endsWith("(): line 6"));
            assertTrue(lines.get(999).contains(" : ERROR: GuideKit: abbi.io.abbisdk.AbbiLogTest: historyKeepsTheLastLines(): bad"));
            assertFalse(lines.toString().contains("not kept"));
            AbbiLog.clearHistory();
            assertEquals(0, AbbiLog.getLogFile().length());
        } finally {
            AbbiLog.enabled = false;
        }
    }
}
