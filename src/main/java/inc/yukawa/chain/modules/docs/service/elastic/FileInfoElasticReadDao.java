/*
 * Turns a FileInfoFilter into an Elasticsearch bool query of exact filters and reads the source
 * documents of the hits over the shared WebClient. The history subclass reuses all of this on
 * another index. Lookups by key go to the document endpoint. Everything else goes to the search
 * endpoint, and read, find and query all share one search body.
 */
package inc.yukawa.chain.modules.docs.service.elastic;

import com.fasterxml.jackson.annotation.JsonProperty;

import inc.yukawa.chain.base.core.domain.access.AccessRightsFilter;
import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reads FileInfo documents from an Elasticsearch index, by key or by a FileInfoFilter.
 */
public class FileInfoElasticReadDao implements MonoReadDao<String, FileInfo, FileInfoFilter> {

    /** the most hits one search answers (the index's default max_result_window) */
    private static final int MAX_HITS = 10000;

    private final WebClient elastic;
    private final String index;

    public FileInfoElasticReadDao(WebClient elastic, String index) {
        this.elastic = elastic;
        this.index = index;
    }

    /**
     * Loads the document as it can be searched (not realtime), so that a monitored write is also found by queries.
     * A missing index, or one whose shards are still starting, holds no document yet.
     */
    @Override
    public Mono<FileInfo> load(String key) {
        // Only not-found and service-unavailable responses become an empty result; any other
        // error, or a decoding failure, reaches the caller.
        return elastic.get().uri("/{index}/_doc/{id}?realtime=false", index, key).retrieve()
                .bodyToMono(Hit.class).map(hit -> hit.source)
                .onErrorResume(e -> e instanceof WebClientResponseException.NotFound
                        || e instanceof WebClientResponseException.ServiceUnavailable, e -> Mono.empty());
    }

    @Override
    public Mono<FileInfo> read(FileInfoFilter filter) {
        // Answers the first hit of the search, or empty when nothing matches; the query sets no
        // sort, so with several matches which one comes first is not fixed here.
        return find(filter).next();
    }

    @Override
    public Flux<FileInfo> find(FileInfoFilter filter) {
        // ignore_unavailable makes a missing index answer no hits rather than an error; matches
        // beyond MAX_HITS are not fetched.
        return elastic.post().uri("/{index}/_search?ignore_unavailable=true", index).bodyValue(searchFor(filter)).retrieve()
                .bodyToMono(SearchResult.class)
                .flatMapIterable(result -> result.hits.hits)
                .map(hit -> hit.source);
    }

    @Override
    public Mono<QueryResult<FileInfo>> query(FileInfoFilter filter) {
        return find(filter).collectList().map(items -> new QueryResult<>("query", FileInfo.class, items));
    }

    /** exact matches on the fields that are set; the access filter passes a document when any of its set parts matches */
    static Map<String, Object> searchFor(FileInfoFilter filter) {
        // For example, a filter with only fileId "a" and version 2 set gives {size:10000,
        // query:{bool:{filter:[{term:{fileId.keyword:"a"}},{term:{version:2}}]}}}. A filter with
        // no fields set gives an empty filter list, which matches every document.
        List<Object> all = new ArrayList<>();
        // The .keyword subfields compare whole strings, while version is matched on the field
        // itself.
        term(all, "fileId.keyword", filter.getFileId());
        term(all, "fileName.keyword", filter.getFileName());
        term(all, "parentId.keyword", filter.getParentId());
        term(all, "type.keyword", filter.getType());
        term(all, "version", filter.getVersion());
        AccessRightsFilter access = filter.getAccessFilter();
        if (access != null) {
            List<Object> any = new ArrayList<>();
            terms(any, "accessRights.readUsers.keyword", access.getReadUsers());
            terms(any, "accessRights.writeUsers.keyword", access.getWriteUsers());
            terms(any, "accessRights.readGroups.keyword", access.getReadGroups());
            terms(any, "accessRights.writeGroups.keyword", access.getWriteGroups());
            // A bool that holds only should clauses needs one of them to match. An access filter
            // whose four lists are all empty adds no clause, so it restricts nothing.
            if (!any.isEmpty()) {
                all.add(Map.of("bool", Map.of("should", any)));
            }
        }
        return Map.of("size", MAX_HITS, "query", Map.of("bool", Map.of("filter", all)));
    }

    private static void term(List<Object> clauses, String field, Object value) {
        // Map.of rejects null values, so unset fields must be skipped here.
        if (value != null) {
            clauses.add(Map.of("term", Map.of(field, value)));
        }
    }

    private static void terms(List<Object> clauses, String field, Collection<String> values) {
        if (values != null && !values.isEmpty()) {
            clauses.add(Map.of("terms", Map.of(field, values)));
        }
    }

    /**
     * Only _source is bound, and the hit's _id is not read.
     */
    private static class Hit {
        @JsonProperty("_source")
        FileInfo source;
    }

    private static class Hits {
        @JsonProperty
        List<Hit> hits;
    }

    private static class SearchResult {
        @JsonProperty
        Hits hits;
    }
}
