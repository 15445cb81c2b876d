/* Stand-in for the chain library's MonoWriteDao (the real one can't be had): writes and deletes entries by key. */
package inc.yukawa.chain.base.mono.dao;

import reactor.core.publisher.Mono;

public interface MonoWriteDao<K, T> {

    Mono<T> put(K key, T value);

    Mono<Integer> deleteKey(K key);
}
