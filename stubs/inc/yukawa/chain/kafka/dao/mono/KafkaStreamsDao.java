/*
 * Stand-in for the chain library's KafkaStreamsDao (the real one can't be had): runs the topology that the subclass
 * builds, from the time the bean's fields are injected until shutdown; a record whose handling failed is handled
 * again by a new stream thread.
 */
package inc.yukawa.chain.kafka.dao.mono;

import java.util.Properties;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse;

public abstract class KafkaStreamsDao {

    private final Properties streamsProps;
    private KafkaStreams streams;

    protected KafkaStreamsDao(Properties streamsProps) {
        this.streamsProps = streamsProps;
    }

    protected abstract StreamsBuilder buildStreams();

    @PostConstruct
    public void start() {
        streams = new KafkaStreams(buildStreams().build(), streamsProps);
        streams.setUncaughtExceptionHandler(e -> StreamThreadExceptionResponse.REPLACE_THREAD);
        streams.start();
    }

    @PreDestroy
    public void close() {
        streams.close();
    }
}
