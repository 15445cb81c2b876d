/*
 * Exercises the docs endpoints end to end through the running service. It covers creating,
 * editing, querying, downloading, streaming and deleting directories and files, as well as version
 * history, access tokens, the directory tree and access control. Each test starts from a fresh
 * top-level directory made by createDir, so data from earlier runs does not change the counts and
 * names it checks. Versions are made by uploading again with the FileInfo answered before.
 * Download serves the latest version by default and earlier ones with ?version=. The last tests
 * check the 400 answers and what each kind of caller may reach.
 */
package inc.yukawa.chain.modules.docs.service;

import inc.yukawa.chain.base.core.domain.access.AccessRights;
import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.file.FileType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DocsManagementRestTest extends ApiTestBase {

    /**
     * Five UTF-8 bytes, which is why the file size below is expected to be 5.
     */
    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);
    private static final byte[] ONE = "one".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TWO = "two".getBytes(StandardCharsets.UTF_8);

    private FileInfo load(WebTestClient client, String fileId) {
        return ok(client.get().uri("/docs/files/{fileId}", fileId));
    }

    /**
     * History is queried as admin so that access rights cannot hide any versions.
     */
    private WebTestClient.BodyContentSpec history(String fileId) {
        return admin.post().uri("/docs/files/history").bodyValue(new FileInfoFilter(fileId)).exchange().expectStatus().isOk().expectBody();
    }

    @Test
    void createDirIsReadableOnceAnswered() {
        FileInfo dir = createDir(admin);
        // Reading right after creation checks that the entry is visible as soon as createDir has
        // answered.
        FileInfo loaded = load(admin, dir.getFileId());
        assertEquals(FileType.DIRECTORY, loaded.getType());
        // The creator, admin, becomes the only write user of the new directory.
        assertEquals(Set.of("admin"), loaded.getAccessRights().getWriteUsers());
    }

    @Test
    void editDirRenamesAndMoves() {
        FileInfo target = createDir(admin);
        FileInfo dir = createDir(admin);
        // Changing both parent and name in one editDir call checks that it moves and renames
        // together.
        dir.setParentId(target.getFileId());
        dir.setFileName("moved");
        ok(admin.post().uri("/docs/editDir").bodyValue(dir));
        FileInfo loaded = load(admin, dir.getFileId());
        assertEquals("moved", loaded.getFileName());
        assertEquals(target.getFileId(), loaded.getParentId());
    }

    @Test
    void createFileStoresVersionOne() {
        FileInfo file = createFile(admin, createDir(admin).getFileId(), "a.txt", HELLO);
        // A new file starts at version 1, and its size is the byte count of its content.
        assertEquals(1, file.getVersion());
        assertEquals(5L, file.getFileSize());
        assertArrayEquals(HELLO, bytes(admin.get().uri("/docs/download/{fileId}", file.getFileId())));
    }

    @Test
    void uploadWithFileIdAddsAVersion() {
        FileInfo v1 = ok(upload(admin, info(createDir(admin).getFileId(), "a.txt"), ONE));
        // v1 carries the fileId and version 1, so this upload makes version 2 of the same file.
        FileInfo v2 = ok(upload(admin, v1, TWO));
        assertEquals(v1.getFileId(), v2.getFileId());
        assertEquals(2, v2.getVersion());
        // A download without a version answers the latest content; ?version=1 answers the first
        // upload.
        assertArrayEquals(TWO, bytes(admin.get().uri("/docs/download/{fileId}", v1.getFileId())));
        assertArrayEquals(ONE, bytes(admin.get().uri("/docs/download/{fileId}?version=1", v1.getFileId())));
    }

    @Test
    void editFileRenamesMovesAndRetagsKeepingContent() {
        FileInfo file = createFile(admin, createDir(admin).getFileId(), "a.txt", HELLO);
        String target = createDir(admin).getFileId();
        file.setParentId(target);
        file.setFileName("b.txt");
        file.setTags(List.of("report"));
        ok(admin.post().uri("/docs/editFile").bodyValue(file));
        FileInfo loaded = load(admin, file.getFileId());
        // Comparing as one list reports all four fields at once on failure; version stays 1, since
        // editing metadata adds no version.
        assertEquals(List.of("b.txt", target, List.of("report"), 1), List.of(loaded.getFileName(), loaded.getParentId(), loaded.getTags(), loaded.getVersion()));
        assertArrayEquals(HELLO, bytes(admin.get().uri("/docs/download/{fileId}", file.getFileId())));
    }

    @Test
    void loadFileAnswersNothingForAnUnknownFile() {
        // An unknown id answers 200 with an empty body, not 404.
        admin.get().uri("/docs/files/{fileId}", "no-such-file").exchange().expectStatus().isOk().expectBody().isEmpty();
    }

    @Test
    void queryFilesAnswersEveryMatch() {
        String dir = createDir(admin).getFileId();
        // The query by parentId must list all eleven files.
        for (int i = 0; i < 11; i++) {
            createFile(admin, dir, i + ".txt", HELLO);
        }
        FileInfoFilter filter = new FileInfoFilter();
        filter.setParentId(dir);
        admin.post().uri("/docs/files/query").bodyValue(filter).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$.items.length()").isEqualTo(11);
    }

    @Test
    void findFilesMatchesTheName() {
        // The unique name lets the search match exactly this one file despite data from earlier
        // runs.
        String name = unique("a.txt");
        FileInfo file = createFile(admin, createDir(admin).getFileId(), name, HELLO);
        admin.get().uri("/docs/files?fileName={name}", name).exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[*].fileId").value(ids -> assertEquals(List.of(file.getFileId()), ids));
    }

    @Test
    void queryFilesHistoryAnswersTheEarlierVersions() {
        FileInfo file = ok(upload(admin, info(createDir(admin).getFileId(), "a.txt"), ONE));
        file = ok(upload(admin, file, TWO));
        // After three uploads the current version is 3, so history holds versions 1 and 2;
        // comparing sets ignores their order.
        ok(upload(admin, file, HELLO));
        history(file.getFileId()).jsonPath("$.items[*].version").value(v -> assertEquals(Set.of(1, 2), Set.copyOf((List<?>) v)));
    }

    @Test
    void downloadFileIsAnAttachmentWithNameAndMime() {
        // The name holds a semicolon and double quotes, which the Content-Disposition header must
        // keep inside a quoted filename, with the quotes escaped by backslashes.
        FileInfo file = createFile(admin, createDir(admin).getFileId(), "report; \"final\".txt", HELLO);
        admin.get().uri("/docs/download/{fileId}", file.getFileId()).exchange().expectStatus().isOk()
                .expectHeader().valueEquals(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"report; \\\"final\\\".txt\"")
                .expectHeader().contentType("text/plain");
    }

    @Test
    void streamFileAnswersTheRequestedVersion() {
        FileInfo file = ok(upload(admin, info(createDir(admin).getFileId(), "a.txt"), ONE));
        ok(upload(admin, file, TWO));
        // stream follows the same version rules as download: ?version=1 gives the first content,
        // and no version gives the latest.
        assertArrayEquals(ONE, bytes(admin.get().uri("/docs/stream/{fileId}?version=1", file.getFileId())));
        assertArrayEquals(TWO, bytes(admin.get().uri("/docs/stream/{fileId}", file.getFileId())));
    }

    @Test
    void accessTokenDownloadsItsVersionWithoutBearer() {
        FileInfo file = ok(upload(admin, info(createDir(admin).getFileId(), "a;b.txt"), ONE));
        ok(upload(admin, file, TWO));
        // The token is made for version 1 while version 2 is current, so getting ONE back shows
        // the token is bound to its version.
        Map<?, ?> token = admin.post().uri("/docs/access/token?fileId={fileId}&version=1&validityHours=1", file.getFileId())
                .exchange().expectStatus().isOk().expectBody(Map.class).returnResult().getResponseBody();
        // The plain web client sends no Authorization header, so the token in the query is the
        // only credential.
        web.get().uri("/docs/download/?token={token}", token.get("token")).exchange()
                .expectHeader().valueEquals(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"a;b.txt\"")
                .expectBody(byte[].class).isEqualTo(ONE);
    }

    @Test
    void dirTreeShowsTheReadableDirectoriesUnderRoot() {
        FileInfo dir = createDir(admin);
        FileInfo child = ok(admin.post().uri("/docs/createDir").bodyValue(info(dir.getFileId(), "child")));
        // JSONPath filter that selects the child of ROOT whose data.fileId is this test's
        // directory.
        String node = String.format("$.children[?(@.data.fileId == '%s')]", dir.getFileId());
        admin.get().uri("/docs/dir/tree").exchange().expectBody()
                .jsonPath("$.data.fileId").isEqualTo("ROOT")
                .jsonPath(node + ".children[*].data.fileId").value(ids -> assertEquals(List.of(child.getFileId()), ids));
        // A stranger with no rights must not see the directory in the tree at all.
        as("stranger").get().uri("/docs/dir/tree").exchange().expectBody().jsonPath(node).doesNotExist();
    }

    @Test
    void deleteFileRemovesItsHistoryAndStoredVersions() {
        FileInfo file = ok(upload(admin, info(createDir(admin).getFileId(), "a.txt"), ONE));
        file = ok(upload(admin, file, TWO));
        file = ok(upload(admin, file, HELLO));
        // The stranger's delete is refused first, so the admin delete below still finds the whole
        // file.
        badRequest(as("stranger").delete().uri("/docs/files/{fileId}", file.getFileId()));
        assertEquals(file.getFileId(), ok(admin.delete().uri("/docs/files/{fileId}", file.getFileId())).getFileId());
        admin.get().uri("/docs/files/{fileId}", file.getFileId()).exchange().expectBody().isEmpty();
        history(file.getFileId()).jsonPath("$.items").isEmpty();
        String fileId = file.getFileId();
        // The store keeps each version under a folder named by the first two characters of the
        // fileId, in a file whose name starts with the fileId (for example ab/abc123-v2), so no
        // such file may remain.
        File[] stored = new File(STORE, fileId.substring(0, 2)).listFiles((d, name) -> name.startsWith(fileId));
        assertEquals(0, stored.length);
    }

    @Test
    void deleteLeavesADirectoryThatHoldsFiles() {
        FileInfo dir = createDir(admin);
        createFile(admin, dir.getFileId(), "a.txt", HELLO);
        // A directory holding a file is refused with a message containing not empty, and it stays
        // readable.
        badRequest(admin.delete().uri("/docs/files/{fileId}", dir.getFileId())).jsonPath("$.message").value(m -> assertTrue(((String) m).contains("not empty")));
        assertEquals(dir.getFileId(), load(admin, dir.getFileId()).getFileId());
        // An empty directory, by contrast, is deleted and then answers empty.
        FileInfo empty = createDir(admin);
        ok(admin.delete().uri("/docs/files/{fileId}", empty.getFileId()));
        admin.get().uri("/docs/files/{fileId}", empty.getFileId()).exchange().expectBody().isEmpty();
    }

    @Test
    void callersReachOnlyWhatTheirUserOrGroupsAreGranted() {
        // Without a Bearer token the service answers 401.
        web.get().uri("/docs/files/{fileId}", "ROOT").exchange().expectStatus().isUnauthorized();
        FileInfo dir = createDir(admin);
        AccessRights rights = new AccessRights();
        rights.setReadGroups(Set.of("readers"));
        rights.setWriteUsers(Set.of("writer"));
        dir.setAccessRights(rights);
        // editDir replaces the directory's rights: read for the group readers and write for the
        // user writer.
        ok(admin.post().uri("/docs/editDir").bodyValue(dir));
        // writer creates the file through its write right on the directory.
        FileInfo file = createFile(as("writer"), dir.getFileId(), "a.txt", HELLO);
        WebTestClient reader = as("reader", List.of("ROLE_USER"), List.of("readers"));
        // reader reaches the new file through group membership alone, so the file is expected to
        // take the directory's rights.
        assertArrayEquals(HELLO, bytes(reader.get().uri("/docs/download/{fileId}", file.getFileId())));
        // A read right does not allow writing, so createFile by reader is refused.
        badRequest(reader.post().uri("/docs/createFile").bodyValue(file));
        // Without any grant the file answers empty rather than an error.
        as("stranger").get().uri("/docs/files/{fileId}", file.getFileId()).exchange().expectBody().isEmpty();
        // ROLE_DOCS_ADMIN reads the file without being named in any right.
        assertEquals(file.getFileId(), load(as("docs-admin", List.of("ROLE_DOCS_ADMIN"), List.of()), file.getFileId()).getFileId());
    }

    @Test
    void badRequestsAnswer400WithAResultDetail() {
        FileInfo file = createFile(admin, createDir(admin).getFileId(), "a.txt", HELLO);
        FileInfo duplicate = info(file.getParentId(), "a.txt");
        duplicate.setFileContent(HELLO);
        // The same name in the same parent is a DuplicateKeyException, whose class name the
        // ResultDetail reports as type.
        badRequest(admin.post().uri("/docs/createFile").bodyValue(duplicate)).jsonPath("$.type").isEqualTo(DuplicateKeyException.class.getName());
        ok(upload(admin, file, ONE));
        // file still says version 1, but the upload above made version 2, so this stale upload is
        // refused as a concurrent modification.
        badRequest(upload(admin, file, TWO)).jsonPath("$.message").value(m -> assertTrue(((String) m).startsWith("Concurrent modification")));
        // An empty name fails the mandatory check, the same as a missing one.
        duplicate.setFileName("");
        badRequest(admin.post().uri("/docs/createFile").bodyValue(duplicate)).jsonPath("$.message").isEqualTo("fileName is mandatory");
        badRequest(admin.post().uri("/docs/createDir").bodyValue(info(null, "a"))).jsonPath("$.message").isEqualTo("parentId is mandatory");
        // Downloading an unknown file answers 400, unlike loading it, which answers an empty 200.
        badRequest(admin.get().uri("/docs/download/{fileId}", "no-such-file"));
    }
}
