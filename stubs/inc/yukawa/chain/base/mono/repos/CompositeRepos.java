/* Stand-in for the chain library's CompositeRepos (the real one can't be had): reads through one DAO, writes through another. */
package inc.yukawa.chain.base.mono.repos;

import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Passes load, read, find and query to readDao and put and deleteKey to writeDao unchanged, adding
 * no logic.
 */
public class CompositeRepos<K, T, F> implements MonoReadDao<K, T, F>, MonoWriteDao<K, T> {

    private final MonoReadDao<K, T, F> readDao;
    private final MonoWriteDao<K, T> writeDao;

    public CompositeRepos(MonoReadDao<K, T, F> readDao, MonoWriteDao<K, T> writeDao) {
        this.readDao = readDao;
        this.writeDao = writeDao;
    }

    @Override
    public Mono<T> load(K key) {
        return readDao.load(key);
    }

    @Override
    public Mono<T> read(F filter) {
        return readDao.read(filter);
    }

    @Override
    public Flux<T> find(F filter) {
        return readDao.find(filter);
    }

    @Override
    public Mono<QueryResult<T>> query(F filter) {
        return readDao.query(filter);
    }

    @Override
    public Mono<T> put(K key, T value) {
        return writeDao.put(key, value);
    }

    @Override
    public Mono<Integer> deleteKey(K key) {
        return writeDao.deleteKey(key);
    }
}
