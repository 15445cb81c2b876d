/*
 * Repository for file version history that combines an Elastic read DAO with a write DAO, both
 * selected by bean qualifier. Each entry is keyed by its fileId and version, and an entry without
 * a version is treated as version 1.
 */
package inc.yukawa.chain.modules.docs.service.repository;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.docs.service.elastic.FileHistoryElasticReadDao;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

@Repository
public class FileHistoryRepository extends CompositeRepos<String, FileInfo, FileInfoFilter> {

    public FileHistoryRepository(@Qualifier("docs.FileHistoryElasticReadDao") FileHistoryElasticReadDao readDao,
                                 @Qualifier("docs.fileHistoryWriteDao") MonoWriteDao<String, FileInfo> writeDao) {
        super( readDao, writeDao );
    }

    public Mono<FileInfo> put(FileInfo fi) {
        if (fi.getVersion() == null) {
            // Mutates the caller's object so that the stored entry and its key both carry version
            // 1.
            fi.setVersion( 1 );
        }
        return put( keyFor( fi ), fi );
    }

    public Mono<Integer> delete(FileInfo fi) {
        if (fi.getVersion() == null) {
            fi.setVersion( 1 );
        }
        return deleteKey( keyFor( fi ) );
    }

    private String keyFor(FileInfo fi) {
        // For example, fileId "abc123" at version 2 gives the key "abc123@2".
        return fi.getFileId() + "@" + fi.getVersion();
    }
}
