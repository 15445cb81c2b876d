/*
 * Stand-in for the chain library's Kafka write DAO (the real one can't be had): put sends the value as JSON under its
 * key, deleteKey sends a tombstone; each answers once the broker acknowledged, and nothing is sent before subscription.
 */
package inc.yukawa.chain.kafka.dao.mono;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

import reactor.core.publisher.Mono;

public class KafkaWriteDao<T> implements MonoWriteDao<String, T>, AutoCloseable {

    private final KafkaProducer<String, String> producer;
    private final String topic;
    private final ObjectMapper mapper;

    public KafkaWriteDao(Properties kafkaProps, String topic, ObjectMapper mapper) {
        this.producer = new KafkaProducer<>(kafkaProps, new StringSerializer(), new StringSerializer());
        this.topic = topic;
        this.mapper = mapper;
    }

    @Override
    public Mono<T> put(String key, T value) {
        return Mono.fromCallable(() -> mapper.writeValueAsString(value))
                .flatMap(json -> send(key, json))
                .thenReturn(value);
    }

    @Override
    public Mono<Integer> deleteKey(String key) {
        return send(key, null).thenReturn(1);
    }

    private Mono<RecordMetadata> send(String key, String json) {
        return Mono.create(sink -> producer.send(new ProducerRecord<>(topic, key, json), (meta, e) -> {
            if (e != null) {
                sink.error(e);
            } else {
                sink.success(meta);
            }
        }));
    }

    @Override
    public void close() {
        producer.close();
    }
}
