/*
 * Unit tests of FileSystemStoreService on a JUnit temporary directory, without the running
 * service. They check where a file and its named variant are stored, that deleting the main file
 * leaves the variant, and that malformed ids, ids leaving the root and bad versions are refused
 * with IllegalArgumentException.
 */
package inc.yukawa.chain.modules.docs.service.management;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.ByteArrayResource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSystemStoreServiceTest {

    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path root;

    @Test
    void shortFormsReachTheFilesOfTheLongForms() throws IOException {
        FileSystemStoreService store = new FileSystemStoreService(root);
        // putFile answers the number of bytes written: 5 for hello.
        assertEquals(5L, store.putFile("abc123", 2, new ByteArrayResource(HELLO)).block());
        store.putFile("abc123", 2, "thumbnail", new ByteArrayResource(new byte[] {1})).block();
        // fileId abc123 at version 2 lands at ab/abc123-v2 under the root.
        assertTrue(Files.exists(root.resolve("ab/abc123-v2")));
        assertArrayEquals(HELLO, store.loadFile("abc123", 2, null).block().getInputStream().readAllBytes());
        store.deleteFile("abc123", 2).block();
        // Loading a deleted file gives an empty result, so block() answers null.
        assertNull(store.loadFile("abc123", 2, null).block());
        // Deleting the main file leaves the thumbnail variant, stored as ab/abc123-v2.thumbnail.
        assertTrue(Files.exists(root.resolve("ab/abc123-v2.thumbnail")));
    }

    @Test
    void rejectsFileIdsAndVersionsThatAreInvalidOrLeaveTheRoot() {
        FileSystemStoreService store = new FileSystemStoreService(root.resolve("store"));
        // Covers a path escape, a leading "..", a two-character id and a blank; each id is passed
        // as the failure message.
        for (String fileId : new String[] {"../../etc/passwd", "..abc", "ab", " "}) {
            assertThrows(IllegalArgumentException.class, () -> store.loadFile(fileId, 1).block(), fileId);
        }
        // Each lambda includes block(), so the check passes whether the exception comes at call
        // time or on subscription.
        assertThrows(IllegalArgumentException.class, () -> store.loadFile("abc123", 0).block());
        assertThrows(IllegalArgumentException.class, () -> store.deleteFile("abc123", null).block());
    }
}
