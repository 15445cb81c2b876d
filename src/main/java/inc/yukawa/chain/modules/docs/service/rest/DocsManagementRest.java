/*
 * Exposes document-management operations over reactive HTTP under /docs by turning path, query and
 * body parameters into FileInfoFilter or FileInfo values and handing each to the injected
 * DocsManagementAspect, which does the actual work. Most endpoints return the aspect's Mono or
 * Flux unchanged. The two download endpoints wrap the aspect's (FileInfo, Resource) tuple in a
 * ResponseEntity, taking the attachment file name and content type from the FileInfo half through
 * mediaType. An empty result becomes a 401, a 404 response or a 404 error, depending on the
 * endpoint. The controller keeps no state beyond the aspect and the logger.
 */
package inc.yukawa.chain.modules.docs.service.rest;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.util.TreeNode;
import inc.yukawa.chain.modules.docs.core.aspect.DocsManagementAspect;
import inc.yukawa.chain.security.domain.AccessToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.time.ZonedDateTime;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Positive;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.http.MediaType.TEXT_XML_VALUE;

@Api(value = "DocsManagement", tags = "DocsManagement")
@RestController
@RequestMapping(
        value = "/docs",
        produces = {APPLICATION_JSON_VALUE, TEXT_XML_VALUE})
@Validated
public class DocsManagementRest {
    private static final Logger log = LoggerFactory.getLogger( DocsManagementRest.class );

    // The only collaborator; each endpoint below delegates to it and adds no business logic of its
    // own.
    private final DocsManagementAspect aspect;

    @Autowired
    public DocsManagementRest(DocsManagementAspect aspect) {
        this.aspect = aspect;
    }

    @GetMapping("/files/{fileId}")
    @ApiOperation(value = "loadFile", response = FileInfo.class)
    public Mono<FileInfo> loadFile(@PathVariable("fileId") @NotBlank final String fileId) {
        log.info( "loadFile: {}", fileId );
        // The filter carries only the id, so any other filter criteria stay at their defaults.
        return aspect.loadFile( new FileInfoFilter( fileId ) );
    }

    @GetMapping(value = "/home")
    @ApiOperation(value = "loadHome", response = FileInfo.class)
    public Mono<FileInfo> loadHome() {
        return aspect.loadHomeDir();
    }

    @PostMapping("/files/query")
    @ApiOperation(value = "queryFiles", response = QueryResult.class)
    public Mono<QueryResult<FileInfo>> queryFiles( @Validated @RequestBody final @NotNull FileInfoFilter filter) {
        log.info( "queryFiles: {}", filter );
        return aspect.queryFiles( filter );
    }

    @PostMapping("/files/history")
    @ApiOperation(value = "queryFilesHistory", response = QueryResult.class)
    public Mono<QueryResult<FileInfo>> queryFilesHistory( @Validated @RequestBody final @NotNull FileInfoFilter filter) {
        log.info( "queryFilesHistory: {}", filter );
        return aspect.queryFileHistory( filter );
    }

    @GetMapping("/files")
    @ApiOperation(value = "findFiles", response = FileInfo.class, responseContainer = "List")
    public Flux<FileInfo> findFiles( @RequestParam(name = "fileName", required = false) @NotBlank String fileName) {
        FileInfoFilter filter = new FileInfoFilter();
        filter.setFileName(  fileName );
        log.info( "findFiles: {}", filter );
        // Calls queryFiles in-process, so both the findFiles and the queryFiles log lines appear,
        // and only the result's items are streamed out, dropping any other fields of the
        // QueryResult.
        return queryFiles( filter ).flatMapIterable( QueryResult::getItems );
    }

    @GetMapping(value = "/download/{fileId}", produces = "*/*")
    @ApiOperation(value = "downloadFile", response = Resource.class)
    public Mono<ResponseEntity<Resource>> downloadFile(@PathVariable("fileId") @ApiParam(required = true) @NotBlank final String fileId,
                                                       @RequestParam(value = "version", required = false) @Positive final Integer version) {
        log.info( "downloadFile: {} version: {}", fileId, version );
        FileInfoFilter filter = new FileInfoFilter( fileId );
        // A missing version leaves the filter's version null, and the aspect decides which version
        // that selects; @Positive rejects 0 and negative numbers.
        filter.setVersion( version );

        // T1 is the file metadata that supplies the attachment file name and the MIME string, and
        // T2 is the body. If the aspect completes empty, the caller gets 401, unlike
        // downloadWithToken, which answers 404 for the same case.
        return aspect.downloadFile( filter )
                .map( (tuple) -> ResponseEntity.ok()
                .header( HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename( tuple.getT1().getFileName() ).build().toString() )
                .contentType(mediaType(tuple.getT1().getMime())).body( tuple.getT2() ) )
                .switchIfEmpty( Mono.just( ResponseEntity.status( HttpStatus.UNAUTHORIZED ).build() ) );
    }

    // The mapping ends in a slash and takes the token as a query parameter, for example
    // /docs/download/?token=..., so no file id or version is sent; the aspect resolves both from
    // the token.
    @GetMapping(value = "/download/", produces = "*/*")
    @ApiOperation(value = "downloadWithToken", response = Resource.class)
    public Mono<ResponseEntity<Resource>> downloadWithToken(@RequestParam("token") @ApiParam(required = true) @NotBlank final String token) {
        log.info( "downloadWithToken" );

        return aspect.downloadWithToken( token )
                .map( (tuple) -> ResponseEntity.ok()
                .header( HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename( tuple.getT1().getFileName() ).build().toString() )
                .contentType(mediaType(tuple.getT1().getMime())).body( tuple.getT2() ) )
                .switchIfEmpty( Mono.just( ResponseEntity.status( HttpStatus.NOT_FOUND ).build() ) );
    }

    @GetMapping(value = "/stream/{fileId}", produces = "*/*")
    @ApiOperation(value = "streamFile", response = Resource.class)
    public Mono<Resource> streamFile(@PathVariable("fileId") @ApiParam(required = true) @NotBlank final String fileId,
                                     @RequestParam(value = "version", required = false) @Positive final Integer version) {
        log.info( "streamFile: {} version: {}", fileId, version );
        FileInfoFilter filter = new FileInfoFilter( fileId );
        filter.setVersion( version );

        // Only the Resource is returned, without the Content-Disposition header or the stored MIME
        // type that downloadFile sets. An empty result is raised as a 404 ResponseStatusException
        // instead of being returned as an empty ResponseEntity.
        return aspect.downloadFile( filter ).map( Tuple2::getT2 )
                .switchIfEmpty( Mono.error( () -> new ResponseStatusException( HttpStatus.NOT_FOUND, null ) ) );
    }

    @PostMapping("/access/token")
    @ApiOperation(value = "generateAccessToken")
    public Mono<AccessToken<?>> generateAccessToken(@RequestParam("fileId") @ApiParam(required = true) @NotBlank final String fileId,
                                                    @RequestParam(value = "version", required = false) @Positive final Integer version,
                                                    @RequestParam(value = "validityHours", required = false) @ApiParam final Long validityHours) {
        log.info( "generateAccessToken for: {}, with validity in hours: {}", fileId, validityHours );
        FileInfoFilter file = new FileInfoFilter( fileId );
        file.setVersion( version );
        // The relative validity is turned into an absolute expiry instant, for example
        // validityHours=24 requested at 10:00 gives 10:00 the next day. When validityHours is
        // absent, null is passed, and the aspect chooses the expiry.
        return aspect.generateAccessToken( file, validityHours != null
                ? ZonedDateTime.now()
                .plusHours( validityHours )
                .toInstant()
                : null );
    }

    @PostMapping("/editFile")
    @ApiOperation(value = "editFile")
    public Mono<FileInfo> editFile(@Validated @RequestBody @NotNull FileInfo file) {
        log.info( "editFile: {}", file );
        // The request body passes bean validation before the aspect is called, so an invalid
        // FileInfo never reaches editFileSync.
        return aspect.editFileSync( file );
    }

    @PostMapping("/createFile")
    @ApiOperation(value = "createFile")
    public Mono<FileInfo> createFile(@Validated @RequestBody @NotNull FileInfo file) {
        log.info( "createFile: {}", file );
        // This uses the same validated-body pattern as editFile, but the aspect is told to create
        // a new entry rather than update an existing one.
        return aspect.createFileSync( file );
    }

    @PostMapping("/createDir")
    @ApiOperation(value = "createDir")
    public Mono<FileInfo> createDir(@Validated @RequestBody @NotNull FileInfo dir) {
        log.info( "createDir: {}", dir );
        // Directories are sent as FileInfo bodies as well; only the aspect method chosen separates
        // a directory from a file.
        return aspect.createDirSync( dir );
    }

    @PostMapping("/editDir")
    @ApiOperation(value = "editDir")
    public Mono<FileInfo> editDir(@Validated @RequestBody @NotNull FileInfo dir) {
        log.info( "editDir: {}", dir );
        return aspect.editDirSync( dir );
    }

    @GetMapping("/dir/tree")
    @ApiOperation(value = "dirTree")
    public Mono<TreeNode<FileInfo>> dirTree() {
        log.info( "dirTree" );
        // The aspect builds the whole tree, and the client gets it as one nested value rather than
        // a stream of nodes.
        return aspect.dirTree();
    }

    // Expects a multipart request with an "info" part holding the FileInfo metadata and a "file"
    // part holding the content.
    @PostMapping(value = "/upload", consumes = "multipart/form-data")
    @ApiOperation(value = "uploadFile")
    public Mono<FileInfo> uploadFile(
            @RequestPart("info") FileInfo fileInfo,
            @RequestPart("file") Mono<FilePart> filePart) {
        log.info( "uploadFile: {}", fileInfo );
        // The file part is passed on as an unresolved Mono, so the aspect decides when the
        // uploaded bytes are read, and nothing here waits for the upload to arrive.
        return aspect.uploadFileSync( fileInfo, filePart );
    }

    @DeleteMapping(value = "/files/{fileId}")
    @ApiOperation(value = "deleteFile")
    public Mono<FileInfo> deleteFile( @PathVariable("fileId") final String fileId) {
        log.info( "deleteFile: {}", fileId );
        // Builds an id-only filter like loadFile, and the aspect returns the FileInfo of what it
        // deleted.
        return aspect.deleteFilesSync( new FileInfoFilter( fileId ) );
    }

    // Maps a stored MIME string to a MediaType so that a missing or malformed value never fails a
    // download. Null gives application/octet-stream. A value such as "text" with no slash makes
    // parseMediaType throw; the error is logged as a warning and octet-stream is used, while
    // "application/pdf" is returned as parsed.
    private MediaType mediaType(String mime) {
        if (mime == null) {
            return MediaType.APPLICATION_OCTET_STREAM;
        } else {
            try {
                return MediaType.parseMediaType( mime );
            } catch (Exception e) {
                log.warn( "Parsing media type error. Falling back to octet stream.", e );
                return MediaType.APPLICATION_OCTET_STREAM;
            }
        }
    }
}
