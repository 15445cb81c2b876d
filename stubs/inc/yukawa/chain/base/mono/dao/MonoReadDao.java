/* Stand-in for the chain library's read side of a repository (the real one can't be had): finds entries by a filter. */
package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.result.QueryResult;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoReadDao<K, T, F> extends MonoLoadDao<K, T> {

    /** The first entry that matches the filter. */
    Mono<T> read(F filter);

    /** Every entry that matches the filter. */
    Flux<T> find(F filter);

    /** Every entry that matches the filter, as one result. */
    Mono<QueryResult<T>> query(F filter);
}
