/*
 * Wires the docs service's storage. Two Kafka topics receive writes of current file metadata and
 * of its history, and two Elasticsearch indexes are read for the same data. One ElasticIndexAdmin
 * per pair links each index to its topic. Shared Kafka properties feed both the producers and the
 * streams settings. File contents go to a directory on disk, and a RepoMonitor polls the metadata
 * repository so that writes can be awaited. At startup a runner seeds the ROOT directory.
 */
package inc.yukawa.chain.modules.docs.service.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.elastic.dao.ElasticIndexAdmin;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaWriteDao;
import inc.yukawa.chain.modules.docs.service.elastic.FileHistoryElasticReadDao;
import inc.yukawa.chain.modules.docs.service.elastic.FileInfoElasticReadDao;
import inc.yukawa.chain.modules.docs.service.management.DocsManagementService;
import inc.yukawa.chain.modules.docs.service.management.FileSystemStoreService;
import inc.yukawa.chain.modules.docs.service.repository.FileHistoryRepository;
import inc.yukawa.chain.modules.docs.service.repository.FileInfoRepository;
import inc.yukawa.chain.modules.docs.service.security.AuthContextService;
import inc.yukawa.chain.modules.docs.service.security.FileAccessTokenService;
import inc.yukawa.chain.modules.docs.service.util.RepoMonitor;
import inc.yukawa.chain.security.jwt.config.JwtSettings;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.errors.LogAndContinueExceptionHandler;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Creates the parts of the docs service that nothing annotates: writes go to Kafka topics, reads come from the
 * Elasticsearch indexes kept from them, file contents live on disk.
 */
@Configuration
public class DocsServiceConfig {

    /**
     * Each index is paired with the topic of the same kind below; the read DAOs, write DAOs and
     * index admins are all built from these four values.
     */
    @Value("${chain.docs.file.data.index}")
    private String fileInfoIndex;
    @Value("${chain.docs.file.data.topic}")
    private String fileInfoTopic;
    @Value("${chain.docs.file.history.index}")
    private String fileHistoryIndex;
    @Value("${chain.docs.file.history.topic}")
    private String fileHistoryTopic;

    @Bean("docs.KafkaProps")
    public Properties kafkaProps(@Value("${chain.kafka.bootstrapServers}") String bootstrapServers) {
        Properties props = new Properties();
        // Only the bootstrap servers are set, so producers and streams otherwise use the Kafka
        // client defaults.
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        return props;
    }

    @Bean("docs.StreamsProps")
    public Properties streamsProps(@Qualifier("docs.KafkaProps") Properties kafkaProps,
                                   @Value("${chain.docs.streams.applicationId}") String applicationId) {
        Properties props = new Properties();
        // The entries are copied into a new Properties, so the streams settings added here do not
        // leak into the producer properties.
        props.putAll(kafkaProps);
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, applicationId);
        // A record that cannot be deserialized is logged and skipped instead of stopping the
        // stream.
        props.put(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG, LogAndContinueExceptionHandler.class);
        // a restarted service gets the user events again as soon as its former member of the group has expired
        props.put(StreamsConfig.consumerPrefix(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG), 10000);
        return props;
    }

    @Bean("docs.ElasticClient")
    public WebClient elasticClient(WebClient.Builder builder, @Value("${chain.elastic.url}") String url) {
        // One client, rooted at the Elasticsearch URL, serves every read DAO and index admin;
        // their request paths are relative to it.
        return builder.baseUrl(url).build();
    }

    @Bean("docs.FileInfoElasticReadDao")
    public FileInfoElasticReadDao fileInfoReadDao(@Qualifier("docs.ElasticClient") WebClient elastic) {
        return new FileInfoElasticReadDao(elastic, fileInfoIndex);
    }

    @Bean("docs.FileHistoryElasticReadDao")
    public FileHistoryElasticReadDao fileHistoryReadDao(@Qualifier("docs.ElasticClient") WebClient elastic) {
        return new FileHistoryElasticReadDao(elastic, fileHistoryIndex);
    }

    @Bean("docs.fileInfoWriteDao")
    public MonoWriteDao<String, FileInfo> fileInfoWriteDao(@Qualifier("docs.KafkaProps") Properties kafkaProps, ObjectMapper mapper) {
        // Writes go to Kafka, not to Elasticsearch, so a written FileInfo becomes readable only
        // after it reaches the index.
        return new KafkaWriteDao<>(kafkaProps, fileInfoTopic, mapper);
    }

    @Bean("docs.fileHistoryWriteDao")
    public MonoWriteDao<String, FileInfo> fileHistoryWriteDao(@Qualifier("docs.KafkaProps") Properties kafkaProps, ObjectMapper mapper) {
        return new KafkaWriteDao<>(kafkaProps, fileHistoryTopic, mapper);
    }

    /**
     * Spring calls follow() once the admin is built; each admin gets the index name and the topic
     * name of one kind.
     */
    @Bean(name = "docs.fileInfoIndexAdmin", initMethod = "follow")
    public ElasticIndexAdmin fileInfoIndexAdmin(@Qualifier("docs.ElasticClient") WebClient elastic,
                                                @Qualifier("docs.KafkaProps") Properties kafkaProps) {
        return new ElasticIndexAdmin(elastic, fileInfoIndex, fileInfoTopic, kafkaProps);
    }

    @Bean(name = "docs.fileHistoryIndexAdmin", initMethod = "follow")
    public ElasticIndexAdmin fileHistoryIndexAdmin(@Qualifier("docs.ElasticClient") WebClient elastic,
                                                   @Qualifier("docs.KafkaProps") Properties kafkaProps) {
        return new ElasticIndexAdmin(elastic, fileHistoryIndex, fileHistoryTopic, kafkaProps);
    }

    @Bean
    @ConfigurationProperties("chain.security.jwt")
    public JwtSettings jwtSettings() {
        return new JwtSettings();
    }

    @Bean
    public FileSystemStoreService fileStore(@Value("${chain.docs.store.root}") String root) {
        // The configured root is taken as a path as given; a relative one resolves against the
        // working directory.
        return new FileSystemStoreService(Paths.get(root));
    }

    /**
     * Both durations go through Spring's conversion, so values such as 500ms or PT5S are accepted;
     * the monitor watches the metadata repository only.
     */
    @Bean
    public RepoMonitor<String, FileInfo> fileInfoMonitor(@Value("${chain.docs.monitor.interval}") Duration interval,
                                                         @Value("${chain.docs.monitor.timeout}") Duration timeout,
                                                         FileInfoRepository fileInfoRepo) {
        return new RepoMonitor<>(interval, timeout, fileInfoRepo);
    }

    @Bean
    public DocsManagementService docsManagementService(FileInfoRepository fileInfoRepo, FileHistoryRepository fileHistoryRepo,
                                                       AuthContextService authContextSrv, FileSystemStoreService fileStore,
                                                       RepoMonitor<String, FileInfo> monitor, FileAccessTokenService tokenService) {
        return new DocsManagementService(fileInfoRepo, fileHistoryRepo, authContextSrv, fileStore, monitor, tokenService);
    }

    /** Writes the ROOT directory, under which admins create the top-level directories, unless it is there. */
    @Bean
    public ApplicationRunner rootDir(FileInfoRepository fileInfoRepo, RepoMonitor<String, FileInfo> monitor, ObjectMapper mapper,
                                     @Value("classpath:root-dir.json") Resource seed) {
        // Looks up ROOT first. Only when it is absent is the seed file parsed, because
        // fromCallable defers the read. The seed is then written under its own fileId and awaited
        // through the monitor until it can be read. block() holds startup until this finishes, so
        // a failure in any step stops the runner with that error.
        return args -> fileInfoRepo.load("ROOT")
                .switchIfEmpty(Mono.fromCallable(() -> mapper.readValue(seed.getInputStream(), FileInfo.class))
                        .flatMap(root -> fileInfoRepo.put(root.getFileId(), root))
                        .flatMap(root -> monitor.untilPresent(root.getFileId(), root)))
                .block();
    }
}
