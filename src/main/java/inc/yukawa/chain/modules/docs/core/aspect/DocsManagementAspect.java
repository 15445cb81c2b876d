/*
 * Declares the reactive contract of the document service, where each operation answers a single
 * Mono for the caller to compose. Files are picked by a FileInfoFilter, except in the token
 * download, which takes only the token string. Both downloads pair the file's FileInfo with a
 * Resource that holds its contents.
 */
package inc.yukawa.chain.modules.docs.core.aspect;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.util.TreeNode;
import inc.yukawa.chain.security.domain.AccessToken;

import java.time.Instant;

import org.springframework.core.io.Resource;
import org.springframework.http.codec.multipart.FilePart;

import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

/**
 * Document management: files and directories, their versions and access tokens.
 * The *Sync methods answer once their write can be read.
 */
public interface DocsManagementAspect {

    Mono<FileInfo> loadFile(FileInfoFilter filter);

    Mono<FileInfo> loadHomeDir();

    Mono<Tuple2<FileInfo, Resource>> downloadFile(FileInfoFilter filter);

    Mono<Tuple2<FileInfo, Resource>> downloadWithToken(String token);

    Mono<QueryResult<FileInfo>> queryFiles(FileInfoFilter filter);

    Mono<QueryResult<FileInfo>> queryFileHistory(FileInfoFilter filter);

    Mono<FileInfo> uploadFileSync(FileInfo fileInfo, Mono<FilePart> filePart);

    Mono<FileInfo> deleteFilesSync(FileInfoFilter fileInfoFilter);

    Mono<FileInfo> createDirSync(FileInfo dir);

    Mono<FileInfo> createHomeDir(String user);

    Mono<FileInfo> editFileSync(FileInfo file);

    Mono<FileInfo> createFileSync(FileInfo file);

    Mono<FileInfo> editDirSync(FileInfo dir);

    Mono<TreeNode<FileInfo>> dirTree();

    /**
     * The expiration is an absolute instant, not a lifetime, and the token's type parameter is
     * left open to the implementation.
     */
    Mono<AccessToken<?>> generateAccessToken(FileInfoFilter filter, Instant expiration);
}
