/*
 * Repository for current file info that pairs the qualified Elastic read DAO with the qualified
 * write DAO through `CompositeRepos`, adding no behaviour of its own beyond that wiring.
 */
package inc.yukawa.chain.modules.docs.service.repository;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CompositeRepos;
import inc.yukawa.chain.modules.docs.service.elastic.FileInfoElasticReadDao;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class FileInfoRepository extends CompositeRepos<String, FileInfo, FileInfoFilter> {

    public FileInfoRepository(@Qualifier("docs.FileInfoElasticReadDao") FileInfoElasticReadDao readDao,
                              @Qualifier("docs.fileInfoWriteDao") MonoWriteDao<String, FileInfo> writeDao) {
        super( readDao, writeDao );
    }

}
