package inc.yukawa.chain.modules.docs.service.util;

import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.mono.dao.MonoLoadDao;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Makes sure a resource has been created / updated by monitoring a repository.
 *
 * @param <K> the key type of the resource in the repository
 * @param <T> the entity type
 */
public class RepoMonitor<K, T extends Changed> {

    private Duration updateCheckInterval;
    private Duration updateCheckTimeout;
    private MonoLoadDao<K, T> repo;

    public RepoMonitor(Duration updateCheckInterval, Duration updateCheckTimeout, MonoLoadDao<K, T> repo) {
        this.updateCheckInterval = updateCheckInterval;
        this.updateCheckTimeout = updateCheckTimeout;
        this.repo = repo;
    }

    /**
     * Waits until the resource with the given key satisfies the given condition on the repository.
     *
     * @param key the key of the resource
     * @param condition the condition
     * @return the resource as soon as it could be found and satisfies the given condition
     */
    public Mono<T> untilSatisfies(@NotNull K key, Predicate<T> condition) {
        return Flux.interval(updateCheckInterval)
            .flatMap(attempt -> repo.load(key))
            .skipUntil(condition::test)
            .next()
            .timeout(updateCheckTimeout);
    }

    /**
     * Waits until the value with the given key is present in the repository and has the same change date as the given
     * value.
     *
     * @param key the key of the value
     * @param value the reference object
     * @return the resource as soon as it could be found and has the same change date as the given value
     */
    public Mono<T> untilPresent(@NotNull K key, T value) {
        return untilSatisfies(key, hasSameChangeDateAs(value));
    }

    /**
     * Waits until the value with the given key is no longer present in the repository.
     *
     * @param key the key of the value
     * @return an empty mono as soon as the object could no longer be found or a mono in error which indicates that the
     *         object could still be found after the timeout.
     */
    public Mono<Void> untilMissing(@NotNull K key) {
        return Flux.interval(updateCheckInterval)
            .flatMap(attempt -> repo.load(key)
                .map(f -> true)
                .defaultIfEmpty(false))
            .skipWhile(t -> t)
            .next()
            .timeout(updateCheckTimeout)
            .then();
    }

    Predicate<T> hasSameChangeDateAs(T value) {
        return fetched -> Objects.equals(
            value.getChange() == null ? null : value.getChange().getDate(),
            fetched.getChange() == null ? null : fetched.getChange().getDate());
    }
}
