/*
 * REST endpoints under /admin that rebuild or inspect the two Elastic indices backing file info
 * and file history. It is active only under the admin-aspect, all-aspects or default profiles.
 * Each rebuild endpoint bridges the index admin's success and failure callbacks to a `Mono`
 * through a `CompletableFuture`. Each mapping endpoint returns the admin's mapping `Mono`
 * directly.
 */
package inc.yukawa.chain.modules.docs.service.rest;

import inc.yukawa.chain.base.core.domain.result.EditResult;
import inc.yukawa.chain.base.elastic.dao.ElasticIndexAdmin;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

@Api(value = "Admin", tags = "Admin")
@RestController
@RequestMapping(value = "/admin", produces = {MediaType.APPLICATION_JSON_VALUE, MediaType.TEXT_XML_VALUE})
@Profile({"admin-aspect", "all-aspects", "default"})
public class AdminRest {
    private static final Logger LOG = LoggerFactory.getLogger( AdminRest.class );

    private final ElasticIndexAdmin fileInfoIndexAdmin;
    private final ElasticIndexAdmin fileHistoryIndexAdmin;

    // Index name read from configuration and passed to `buildIndex`; startup fails if the property
    // is missing.
    @Value("${chain.docs.file.data.index}")
    private String fileInfoIndex;
    @Value("${chain.docs.file.history.index}")
    private String fileHistoryIndex;

    public AdminRest(@Qualifier("docs.fileInfoIndexAdmin")ElasticIndexAdmin fileInfoIndexAdmin,
                     @Qualifier("docs.fileHistoryIndexAdmin") ElasticIndexAdmin fileHistoryIndexAdmin) {
        this.fileInfoIndexAdmin = fileInfoIndexAdmin;
        this.fileHistoryIndexAdmin = fileHistoryIndexAdmin;
    }

    @PostMapping("/index/fileInfo")
    @ApiOperation(
            value = "buildFileInfoIndex",
            notes = "rebuild search index from topics",
            response = EditResult.class)
    public Mono<EditResult> buildFileInfoIndex(@RequestParam(value = "delete", defaultValue = "true") boolean delete) {
        LOG.info( "buildIndex with delete={}", delete );
        // Completed by whichever callback fires first, so the returned `Mono` emits once the
        // rebuild reports success or errors with the failure cause.
        CompletableFuture<EditResult> res = new CompletableFuture<>();
        fileInfoIndexAdmin.buildIndex( fileInfoIndex, delete,
                s -> res.complete( new EditResult( "buildFileInfoIndex", fileInfoIndexAdmin.getClass(), fileInfoIndex ) ),
                res::completeExceptionally );
        return Mono.fromFuture( res );
    }

    @GetMapping("/index/fileInfo")
    @ApiOperation(value = "loadFileInfoMapping")
    public Mono<Map<String, ?>> loadFileInfoMapping() {
        return fileInfoIndexAdmin.loadMapping();
    }

    @PostMapping("/index/fileHistory")
    @ApiOperation(
            value = "buildFileHistoryIndex",
            notes = "rebuild search index from topics",
            response = EditResult.class)
    public Mono<EditResult> buildFileHistoryIndex(@RequestParam(value = "delete", defaultValue = "true") boolean delete) {
        LOG.info( "buildIndex with delete={}", delete );
        // Same callback-to-future bridge as the file-info rebuild, applied to the history index
        // admin.
        CompletableFuture<EditResult> res = new CompletableFuture<>();
        fileHistoryIndexAdmin.buildIndex( fileHistoryIndex, delete,
                s -> res.complete( new EditResult( "buildFileHistoryIndex", fileHistoryIndexAdmin.getClass(), fileHistoryIndex ) ),
                res::completeExceptionally );
        return Mono.fromFuture( res );
    }

    @GetMapping("/index/fileHistory")
    @ApiOperation(value = "loadFileHistoryMapping")
    public Mono<Map<String, ?>> loadFileHistoryMapping() {
        return fileHistoryIndexAdmin.loadMapping();
    }
}
