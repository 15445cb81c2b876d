/*
 * Consumes user events from a configured Kafka topic and, for create or edit events, asks the docs
 * management aspect to create the user's home directory. The constructor builds the JSON serde for
 * UserEvent, and buildStreams wires a topology that logs each record, drops those with no event or
 * no name, and passes the rest to handle. Runtime failures in handle are logged per record rather
 * than thrown out of the foreach.
 */
package inc.yukawa.chain.modules.docs.service.stream;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.kafka.dao.mono.KafkaStreamsDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;
import inc.yukawa.chain.modules.docs.core.aspect.DocsManagementAspect;
import inc.yukawa.chain.modules.main.core.domain.user.User;
import inc.yukawa.chain.modules.main.core.event.user.UserEvent;

import java.util.Properties;

import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.KStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.scheduler.Schedulers;

@Component
public class UserEventStream extends KafkaStreamsDao {

    private static final Logger LOG = LoggerFactory.getLogger(UserEventStream.class);

    private final DocsManagementAspect docsManagementAspect;

    @Value("${chain.main.user.eventTopic}")
    private String topicName;

    /**
     * Defaults to true when the property is absent, so home directories are created unless
     * explicitly disabled.
     */
    @Value("${chain.docs.homeDir.enabled:true}")
    private boolean homeDirEnabled;

    private Serde<UserEvent> userEventSerde;

    public UserEventStream(@Qualifier("docs.StreamsProps")Properties streamProps,
            DocsManagementAspect docsManagementAspect,
            ObjectMapper mapper) {
        super(streamProps);
        this.docsManagementAspect = docsManagementAspect;
        userEventSerde = KafkaUtil.getSerDes(UserEvent.class, false, mapper);
    }

    @Override
    protected StreamsBuilder buildStreams() {
        StreamsBuilder streamsBuilder = new StreamsBuilder();

        KStream<String, UserEvent> stream =
                streamsBuilder.stream(topicName,
                        Consumed.with(Serdes.String(), userEventSerde));

        stream
                .peek((k, v) -> LOG.info("[{}@{}] GOT UserEvent {}", k, topicName, v))
                .filter((k, v) -> v != null && v.getName() != null)
                .foreach((k, v) -> {
                    try {
                        handle(k, v);
                    } catch (RuntimeException e) {
                        LOG.error("[{}@{}] UserEvent {} not handled", k, topicName, v, e);
                    }
                });

        return streamsBuilder;

    }

    private void handle(String s, UserEvent userEvent) {
        switch (userEvent.getName()) {
            case "CREATE":
            case "PUT":
            case "user:create":
            case "user:edit":
                if(homeDirEnabled) {
                    // A payload that is not a User throws ClassCastException, which buildStreams
                    // catches and logs. block() holds the stream thread until the Mono completes,
                    // so each event finishes before the next is processed; subscribeOn runs the
                    // work on the elastic scheduler.
                    docsManagementAspect.createHomeDir(((User) userEvent.getPayload()).getUsername())
                            .subscribeOn(Schedulers.elastic())
                            .block();
                }
                break;
            // Delete events are logged at info level but trigger no change.
            case "DELETE":
            case "user:delete":
                LOG.info("Skipping DELETE user event handling {}", userEvent);
                break;
            // Unrecognised names are logged only at debug level.
            default:
                LOG.debug("Skipping unsupported user event {}", userEvent);
        }
    }
}
