/*
 * Checks the admin endpoints that rebuild and describe the two Elasticsearch indexes, one for
 * current file entries and one for earlier versions. Each test first writes a file with two
 * versions through the ApiTestBase helpers, so both indexes hold something. It then calls
 * /admin/index/fileInfo and /admin/index/fileHistory as the admin client. After a rebuild, the
 * test expects the same content back: the live file at version 2, its parent directory, no deleted
 * entry, and only version 1 in history.
 */
package inc.yukawa.chain.modules.docs.service;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AdminRestTest extends ApiTestBase {

    /**
     * Both index names come from the application's properties, so the expected id of each rebuild
     * answer matches the index the running service writes.
     */
    @Value("${chain.docs.file.data.index}")
    private String fileInfoIndex;
    @Value("${chain.docs.file.history.index}")
    private String fileHistoryIndex;

    /**
     * Uploads content {1} into a fresh directory, then uploads {2} with the returned FileInfo.
     * That FileInfo carries the fileId, which makes the second upload version 2 of the same file
     * rather than a new one.
     */
    private FileInfo twoVersions() {
        FileInfo file = ok(upload(admin, info(createDir(admin).getFileId(), "a.txt"), new byte[] {1}));
        return ok(upload(admin, file, new byte[] {2}));
    }

    @Test
    void rebuildingTheIndexesFromTheirTopicsFindsAllAgain() {
        FileInfo file = twoVersions();
        FileInfo deleted = createDir(admin);
        // Deleting before the rebuild lets the empty answer below show that the rebuilt index
        // still leaves the directory out.
        ok(admin.delete().uri("/docs/files/{fileId}", deleted.getFileId()));
        // delete=true makes the endpoint rebuild the index from scratch; the answer's id names the
        // rebuilt index.
        admin.post().uri("/admin/index/fileInfo?delete=true").exchange().expectStatus().isOk().expectBody().jsonPath("$.id").isEqualTo(fileInfoIndex);
        admin.post().uri("/admin/index/fileHistory?delete=true").exchange().expectStatus().isOk().expectBody().jsonPath("$.id").isEqualTo(fileHistoryIndex);
        assertEquals(2, ok(admin.get().uri("/docs/files/{fileId}", file.getFileId())).getVersion());
        assertEquals(file.getParentId(), ok(admin.get().uri("/docs/files/{fileId}", file.getParentId())).getFileId());
        admin.get().uri("/docs/files/{fileId}", deleted.getFileId()).exchange().expectBody().isEmpty();
        // History holds only earlier versions: after two uploads the current one is 2, so the list
        // must be exactly [1].
        admin.post().uri("/docs/files/history").bodyValue(new FileInfoFilter(file.getFileId())).exchange()
                .expectBody().jsonPath("$.items[*].version").value(versions -> assertEquals(List.of(1), versions));
    }

    /**
     * The mapping answer is keyed by index name, hence the bracketed '%s' path; the presence of
     * fileName and accessRights stands for the FileInfo mapping.
     */
    private void assertMappingOfFileInfo(String path, String index) {
        admin.get().uri(path).exchange().expectStatus().isOk().expectBody()
                .jsonPath("$['%s'].mappings._doc.properties.fileName", index).exists()
                .jsonPath("$['%s'].mappings._doc.properties.accessRights", index).exists();
    }

    @Test
    void loadMappingShowsTheFileInfoFields() {
        // The upload makes sure both indexes exist and hold data before their mappings are read.
        twoVersions();
        assertMappingOfFileInfo("/admin/index/fileInfo", fileInfoIndex);
        assertMappingOfFileInfo("/admin/index/fileHistory", fileHistoryIndex);
    }
}
