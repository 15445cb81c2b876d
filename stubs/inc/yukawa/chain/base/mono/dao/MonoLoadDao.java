/* Stand-in for the chain library's MonoLoadDao (the real one can't be had): loads an entry by its key. */
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoLoadDao<K, T> {

    Mono<T> load(K key);
}
