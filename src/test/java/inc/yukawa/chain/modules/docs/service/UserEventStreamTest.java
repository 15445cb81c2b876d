/*
 * Checks that user events published to the service's Kafka user topic make home directories under
 * home. The test writes JSON events, keyed by username, straight to the topic with a short-lived
 * producer. It then polls /docs/home as that user until the service has handled them, because the
 * handling does not happen within the publish call. The first test waits for the home of a user
 * whose create event is sent last, then counts the home directories of the earlier users.
 */
package inc.yukawa.chain.modules.docs.service;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UserEventStreamTest extends ApiTestBase {

    @Value("${chain.main.user.eventTopic}")
    private String topic;
    @Value("${chain.kafka.bootstrapServers}")
    private String bootstrapServers;

    /**
     * Builds an event such as {"name":"user:create","payload":{"username":"alice"}}, keyed by the
     * same user name.
     */
    private void publish(String user, String event) throws Exception {
        send(user, "{\"name\":\"" + event + "\",\"payload\":{\"username\":\"" + user + "\"}}");
    }

    private void send(String key, String userEvent) throws Exception {
        // get() blocks until the broker acknowledges the record, so the event is on the topic
        // before the test goes on.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers),
                new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic, key, userEvent)).get();
        }
    }

    /** the user's home directory, once the service has handled the user's events */
    private FileInfo home(String user) throws InterruptedException {
        WebTestClient client = as(user);
        // Up to 120 tries, half a second apart (about 60 seconds), for the service to consume the
        // events.
        for (int i = 0; i < 120; i++) {
            // The probe asserts no status, since /docs/home answers 400 until the home exists.
            if (client.get().uri("/docs/home").exchange().expectBody().returnResult().getStatus() == HttpStatus.OK) {
                return ok(client.get().uri("/docs/home"));
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no home directory for " + user);
    }

    private void assertHomeDirs(String user, int count) {
        FileInfoFilter filter = new FileInfoFilter();
        // A home directory is a child of home named after its user, so this filter counts that
        // user's home directories.
        filter.setParentId("home");
        filter.setFileName(user);
        admin.post().uri("/docs/files/query").bodyValue(filter).exchange().expectBody().jsonPath("$.items.length()").isEqualTo(count);
    }

    @Test
    void createAndEditEventsMakeOneHomeDirectory() throws Exception {
        String user = unique("user");
        String other = unique("user");
        publish(user, "user:create");
        // A repeated create and an edit must not make a second home: the count below is 1.
        publish(user, "user:edit");
        publish(user, "user:create");
        // delete and disable events for a user that was never created must make no home.
        publish(other, "user:delete");
        publish(other, "user:disable");
        send(other, "{\"name\":\"user:create\"}"); // no user: not handled, and the later events are
        String last = unique("user");
        publish(last, "user:create");
        // Waiting for the home of the last user gives the events sent before it time to be handled
        // before counting.
        home(last);
        assertHomeDirs(user, 1);
        assertHomeDirs(other, 0);
    }

    @Test
    void loadHomeAnswersTheCallersOwnDirectory() throws Exception {
        String user = unique("user");
        // Before any create event, the caller has no home and the service answers 400.
        badRequest(as(user).get().uri("/docs/home"));
        publish(user, "user:create");
        FileInfo home = home(user);
        assertEquals(user, home.getFileName());
        assertEquals("home", home.getParentId());
        // The home grants read and write to its user alone, so the user can create a file in it
        // while a stranger sees nothing.
        assertEquals(Set.of(user), home.getAccessRights().getReadUsers());
        assertEquals(Set.of(user), home.getAccessRights().getWriteUsers());
        createFile(as(user), home.getFileId(), "a.txt", new byte[] {1});
        as("stranger").get().uri("/docs/files/{fileId}", home.getFileId()).exchange().expectBody().isEmpty();
    }
}
