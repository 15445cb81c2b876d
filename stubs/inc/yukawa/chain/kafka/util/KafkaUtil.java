/* Stand-in for the chain library's KafkaUtil (the real one can't be had): JSON serdes for Kafka. */
package inc.yukawa.chain.kafka.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;

public final class KafkaUtil {

    private KafkaUtil() {
    }

    /** A serde that writes and reads values of the given type as JSON; null stays null (a tombstone). */
    public static <T> Serde<T> getSerDes(Class<T> type, boolean isKey, ObjectMapper mapper) {
        return Serdes.serdeFrom((topic, value) -> {
            try {
                return value == null ? null : mapper.writeValueAsBytes(value);
            } catch (IOException e) {
                throw new SerializationException(e);
            }
        }, (topic, bytes) -> {
            try {
                return bytes == null ? null : mapper.readValue(bytes, type);
            } catch (IOException e) {
                throw new SerializationException(e);
            }
        });
    }
}
