/*
 * Stand-in for the chain library's ElasticIndexAdmin (the real one can't be had). It keeps a search index in step
 * with its Kafka topic while the service runs (a value is indexed under its key, a tombstone deletes it, each
 * refreshed so that it can be searched at once), rebuilds the index from the topic's start, and loads its mapping.
 */
package inc.yukawa.chain.base.elastic.dao;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

public class ElasticIndexAdmin implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ElasticIndexAdmin.class);
    private static final Duration POLL = Duration.ofMillis(200);

    private final WebClient elastic;
    private final String index;
    private final String topic;
    private final Properties kafkaProps;
    private volatile boolean running = true;

    public ElasticIndexAdmin(WebClient elastic, String index, String topic, Properties kafkaProps) {
        this.elastic = elastic;
        this.index = index;
        this.topic = topic;
        this.kafkaProps = kafkaProps;
    }

    /** Indexes the whole topic, then each new record, until closed. */
    public void follow() {
        Thread follower = new Thread(() -> {
            try (KafkaConsumer<String, String> consumer = fromTopicStart()) {
                while (running) {
                    consumer.poll(POLL).forEach(r -> {
                        try {
                            apply(index, r);
                        } catch (RuntimeException e) {
                            LOG.error("Indexing {}@{} into {} failed", r.key(), topic, index, e);
                        }
                    });
                }
            }
        }, "index-" + index);
        follower.setDaemon(true);
        follower.start();
    }

    /** Drops the index first if asked, replays the topic into it up to its current end, then calls onSuccess. */
    public void buildIndex(String index, boolean delete, Consumer<String> onSuccess, Consumer<Throwable> onError) {
        new Thread(() -> {
            try (KafkaConsumer<String, String> consumer = fromTopicStart()) {
                if (delete) {
                    ignoreNotFound(elastic.delete().uri("/{index}", index));
                }
                Map<TopicPartition, Long> end = consumer.endOffsets(consumer.assignment());
                while (end.entrySet().stream().anyMatch(e -> consumer.position(e.getKey()) < e.getValue())) {
                    consumer.poll(POLL).forEach(r -> apply(index, r));
                }
                onSuccess.accept(index);
            } catch (RuntimeException e) {
                onError.accept(e);
            }
        }, "rebuild-" + index).start();
    }

    public Mono<Map<String, ?>> loadMapping() {
        return elastic.get().uri("/{index}/_mapping", index).retrieve().bodyToMono(Map.class).map(m -> m);
    }

    private KafkaConsumer<String, String> fromTopicStart() {
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(kafkaProps, new StringDeserializer(), new StringDeserializer());
        List<TopicPartition> partitions = consumer.partitionsFor(topic).stream()
                .map(p -> new TopicPartition(topic, p.partition())).collect(Collectors.toList());
        consumer.assign(partitions);
        consumer.seekToBeginning(partitions);
        return consumer;
    }

    private void apply(String index, ConsumerRecord<String, String> r) {
        if (r.value() == null) {
            ignoreNotFound(elastic.delete().uri("/{index}/_doc/{id}?refresh=true", index, r.key()));
        } else {
            elastic.put().uri("/{index}/_doc/{id}?refresh=true", index, r.key()).contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(r.value()).retrieve().toBodilessEntity().block();
        }
    }

    private void ignoreNotFound(WebClient.RequestHeadersSpec<?> request) {
        request.retrieve().toBodilessEntity().onErrorResume(WebClientResponseException.NotFound.class, e -> Mono.empty()).block();
    }

    @Override
    public void close() {
        running = false;
    }
}
