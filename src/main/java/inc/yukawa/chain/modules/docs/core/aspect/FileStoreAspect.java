/*
 * Declares a store for file contents, addressed by file id, version and classifier. Its put
 * methods answer a Long and its delete answers no value. Contents come either from a multipart
 * upload or from a Resource already at hand. Each default overload passes a null classifier, which
 * addresses the version's own contents rather than a derived file.
 */
package inc.yukawa.chain.modules.docs.core.aspect;

import org.springframework.core.io.Resource;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Mono;

/**
 * Stores the contents of each version of a file; a classifier names a file derived from it, such as a thumbnail.
 */
public interface FileStoreAspect {

    Mono<Resource> loadFile(String fileId, Integer version, String classifier);

    Mono<Long> putFile(String fileId, Integer version, String classifier, Mono<FilePart> filePart);

    Mono<Long> putFile(String fileId, Integer version, String classifier, Resource resource);

    Mono<Void> deleteFile(String fileId, Integer version, String classifier);

    default Mono<Resource> loadFile(String fileId, Integer version) {
        return loadFile(fileId, version, null);
    }

    default Mono<Long> putFile(String fileId, Integer version, Mono<FilePart> filePart) {
        return putFile(fileId, version, null, filePart);
    }

    default Mono<Long> putFile(String fileId, Integer version, Resource resource) {
        return putFile(fileId, version, null, resource);
    }

    default Mono<Void> deleteFile(String fileId, Integer version) {
        return deleteFile(fileId, version, null);
    }
}
