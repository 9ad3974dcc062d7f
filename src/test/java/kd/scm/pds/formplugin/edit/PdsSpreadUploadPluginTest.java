/*
 * Drives the pds_fileupload dialog. OK is enabled only while the attachment panel holds a file; it
 * then closes the dialog and returns a temporary-file URL for the upload, while Cancel closes with
 * no return data. Each test gets a reset runtime, a fresh file and a fresh dialog.
 */
package kd.scm.pds.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.cache.CacheFactory;
import standin.FormRuntime;
import standin.View;

class PdsSpreadUploadPluginTest {

    @TempDir
    Path dir;

    private View dialog;
    private Path file;

    @BeforeEach
    void openDialog() throws Exception {
        FormRuntime.reset();
        // The file is the 11 UTF-8 bytes of price sheet, which the OK test reads back whole.
        file = Files.write(dir.resolve("price.xlsx"), "price sheet".getBytes(StandardCharsets.UTF_8));
        dialog = FormRuntime.open("pds_fileupload", null, null);
    }

    @Test
    void okIsEnabledOnlyWhileAFileIsInThePanel() throws Exception {
        assertFalse(dialog.isEnabled("btnok"));
        dialog.itemClick("toolbarap", "btnok");
        assertFalse(dialog.isClosed());

        dialog.upload("attachmentpanelap", file);
        assertTrue(dialog.isEnabled("btnok"));

        dialog.removeAttachment("attachmentpanelap", 0);
        assertFalse(dialog.isEnabled("btnok"));
    }

    @Test
    void okReturnsTheTempFileUrlOfTheUploadedFileAndCloses() throws Exception {
        dialog.upload("attachmentpanelap", file);

        dialog.itemClick("toolbarap", "btnok");

        assertTrue(dialog.isClosed());
        // The returned String URL is resolved through the common temporary-file cache, and a URL
        // the cache never issued throws there.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .getInputStream((String) dialog.getReturnData())) {
            // One read into 64 bytes takes the whole 11-byte file, so n is 11 and copyOf trims the
            // buffer to exactly the uploaded bytes.
            byte[] read = new byte[64];
            int n = in.read(read);
            assertArrayEquals(Files.readAllBytes(file), Arrays.copyOf(read, n));
        }
    }

    @Test
    void cancelClosesWithNothingReturned() throws Exception {
        dialog.upload("attachmentpanelap", file);

        // The upload comes first, so a null return shows that Cancel discards the file instead of
        // handing back its URL.
        dialog.itemClick("toolbarap", "btncancel");

        assertTrue(dialog.isClosed());
        assertNull(dialog.getReturnData());
    }
}
