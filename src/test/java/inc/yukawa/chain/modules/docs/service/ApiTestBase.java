/*
 * Shared base for the HTTP tests: it starts the full service on a random port with the file store
 * under target/test-files and gives subclasses clients and request helpers. Before each test it
 * builds an admin client. as() signs a JWT with the service's own JwtSettings and sets it as a
 * Bearer header, so every request from that client is made as the given user, roles and groups.
 * The helpers build FileInfo bodies and send createDir, createFile or multipart upload requests.
 * ok, bytes and badRequest unpack the answers and fail the test on an unexpected status.
 */
package inc.yukawa.chain.modules.docs.service;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.security.jwt.config.JwtSettings;
import inc.yukawa.chain.security.jwt.token.json.JsonWebTokenFactory;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Runs the service as it starts, on the Kafka and Elasticsearch of bin/servers, and calls it over HTTP.
 * Those servers keep what earlier runs wrote, so each test writes under directories of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "chain.docs.store.root=" + ApiTestBase.STORE)
public abstract class ApiTestBase {

    /**
     * Tests that look at stored files directly also read this constant, so it must stay the same
     * value passed as chain.docs.store.root above.
     */
    protected static final String STORE = "target/test-files";

    @Autowired
    protected WebTestClient web;
    @Autowired
    private JwtSettings jwtSettings;
    protected WebTestClient admin;

    @BeforeEach
    void signInAdmin() {
        // Rebuilt before every test as user admin with ROLE_ADMIN and no groups.
        admin = as("admin", List.of("ROLE_ADMIN"), List.of());
    }

    protected WebTestClient as(String user, List<String> roles, List<String> groups) {
        String token = new JsonWebTokenFactory(jwtSettings).createAccessToken(user, roles, groups).getToken();
        // Each request waits up to 30 seconds for an answer; mutate() builds a separate client, so
        // the autowired one keeps no Authorization header.
        return web.mutate().responseTimeout(Duration.ofSeconds(30)).defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token).build();
    }

    protected WebTestClient as(String user) {
        // A plain user with ROLE_USER and no groups, as the tests use for callers such as stranger
        // that were granted nothing.
        return as(user, List.of("ROLE_USER"), List.of());
    }

    protected static String unique(String name) {
        // A random UUID prefix keeps names apart across runs, because the servers keep data from
        // earlier ones; dir becomes something like 1b4e…-dir.
        return UUID.randomUUID() + "-" + name;
    }

    protected static FileInfo info(String parentId, String fileName) {
        FileInfo fi = new FileInfo();
        fi.setParentId(parentId);
        fi.setFileName(fileName);
        return fi;
    }

    protected static FileInfo ok(WebTestClient.RequestHeadersSpec<?> request) {
        // Returns the body decoded as a FileInfo; an empty 200 body gives null here rather than
        // failing.
        return request.exchange().expectStatus().isOk().expectBody(FileInfo.class).returnResult().getResponseBody();
    }

    /** a 400 answer with a JSON ResultDetail */
    protected static WebTestClient.BodyContentSpec badRequest(WebTestClient.RequestHeadersSpec<?> request) {
        // Besides the 400 status, it checks the JSON content type and the status field, and
        // returns the body spec so callers can chain further jsonPath checks.
        return request.exchange().expectStatus().isBadRequest()
                .expectHeader().contentType(MediaType.APPLICATION_JSON)
                .expectBody().jsonPath("$.status").isEqualTo("400 BAD_REQUEST");
    }

    protected static byte[] bytes(WebTestClient.RequestHeadersSpec<?> request) {
        return request.exchange().expectStatus().isOk().expectBody(byte[].class).returnResult().getResponseBody();
    }

    /** a new top-level directory, owned by its creator */
    protected static FileInfo createDir(WebTestClient client) {
        // ROOT as parent makes the directory top-level; the unique name avoids clashes with
        // directories left by earlier runs.
        return ok(client.post().uri("/docs/createDir").bodyValue(info("ROOT", unique("dir"))));
    }

    protected static FileInfo createFile(WebTestClient client, String parentId, String fileName, byte[] content) {
        FileInfo fi = info(parentId, fileName);
        fi.setFileContent(content);
        // The content travels inside the JSON body, unlike upload, which sends it as a separate
        // multipart part.
        return ok(client.post().uri("/docs/createFile").bodyValue(fi));
    }

    protected static WebTestClient.RequestHeadersSpec<?> upload(WebTestClient client, FileInfo fi, byte[] content) {
        MultipartBodyBuilder parts = new MultipartBodyBuilder();
        // The info part carries the entry as JSON. When fi already has a fileId, the tests expect
        // the upload to become the next version of that file.
        parts.part("info", fi, MediaType.APPLICATION_JSON);
        parts.part("file", content).filename(fi.getFileName());
        // Returns the request unsent, so the caller chooses ok or badRequest for the outcome it
        // expects.
        return client.post().uri("/docs/upload").bodyValue(parts.build());
    }
}
