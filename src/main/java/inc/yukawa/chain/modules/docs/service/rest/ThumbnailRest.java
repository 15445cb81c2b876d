/*
 * Exposes thumbnail operations over reactive HTTP under /thumbnail: reading a file's thumbnail as
 * metadata or as PNG bytes, uploading a replacement image, deleting it, and listing supported MIME
 * types. Each handler logs the call, fills in defaults, and hands the work to the injected
 * ThumbnailService. It returns that service's Mono or set as is, so the framework subscribes and
 * writes the result. Only the binary download reshapes the outcome, turning a resource into a PNG
 * attachment and an empty result into 404. The fileId path variables are declared non-blank, which
 * the class-level @Validated lets method validation enforce.
 */
package inc.yukawa.chain.modules.docs.service.rest;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;
import inc.yukawa.chain.modules.docs.service.thumbnail.ThumbnailService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * Thumbnail related service methods implementation
 */
@Api(value = "Thumbnail", tags = "Thumbnail")
@RestController
@RequestMapping(value = "/thumbnail", produces = {"application/json", "text/xml"})
@Validated
public class ThumbnailRest {

    private static final Logger log = LoggerFactory.getLogger(ThumbnailRest.class);
    // Only collaborator, set once through constructor injection and shared by all requests, so the
    // controller itself keeps no per-request state.
    private final ThumbnailService service;

    public ThumbnailRest(ThumbnailService service) {
        this.service = service;
    }

    /**
     * Download a specific thumbnail for a specific FileInfo ID
     *
     * @param fileId         FileInfo ID
     * @param dim            {@link ThumbnailDimension} preference
     * @return returns FileInfo resource
     */
    @GetMapping(value = "/{fileId}", produces = {"application/json"})
    @ApiOperation(value = "downloadThumbnail", response = Resource.class)
    public Mono<FileInfo> downloadThumbnail(
            @PathVariable(value = "fileId") @ApiParam(required = true) @NotBlank final String fileId,
            @RequestParam(value = "dimension", required = false, defaultValue = "MEDIUM") ThumbnailDimension dim) {
        log.info("downloadThumbnail: {} {}", fileId, dim);
        // The request parameter default already supplies MEDIUM when the dimension is absent. This
        // check still covers a null reaching the method, so the service always receives a
        // dimension.
        if (dim == null) {
            dim = ThumbnailDimension.MEDIUM;
        }
        // The service takes a FileInfo, so the bare id is wrapped in one; no other field of it is
        // set here.
        return service.loadThumbnail(new FileInfo(fileId), dim);
    }

    /**
     * Download a specific thumbnail for a specific FileInfo ID as binary
     *
     * @param fileId         FileInfo ID
     * @param dim            {@link ThumbnailDimension} preference
     * @return PNG thumbnail resource, or 404 if there is none
     */
    @GetMapping(value = "/binary/{fileId}", produces = {
            MediaType.IMAGE_PNG_VALUE,
            MediaType.APPLICATION_JSON_VALUE
    })
    @ApiOperation(value = "downloadThumbnailBinary", response = Resource.class)
    public Mono<ResponseEntity<Resource>> downloadThumbnailBinary(
            @PathVariable(value = "fileId") @ApiParam(required = true) @NotBlank final String fileId,
            @RequestParam(value = "dimension", required = false, defaultValue = "MEDIUM") ThumbnailDimension dim) {
        log.info("downloadThumbnail: {} {}", fileId, dim);
        // Same null fallback as the metadata endpoint, keeping both downloads on MEDIUM by
        // default.
        if (dim == null) {
            dim = ThumbnailDimension.MEDIUM;
        }
        // For fileId "abc" with a resource found, the response is 200 with image/png and
        // Content-Disposition "attachment; filename=abc.png". If the service completes empty,
        // switchIfEmpty substitutes a bodiless 404. An error signal is not handled here and
        // propagates.
        return service.loadThumbnailResource(new FileInfo(fileId), dim)
                .map(r ->
                        ResponseEntity
                                .ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileId + ".png")
                                .contentType(MediaType.IMAGE_PNG)
                                .body(r))
                .switchIfEmpty(Mono.just(ResponseEntity.status(HttpStatus.NOT_FOUND).build()));
    }

    /**
     * Upload a thumbnail to replace or add
     * @param fileId FileInfo id
     * @param filePart thumbnail image
     * @return FileInfo with the results so far
     */
    @PostMapping(value = "/upload/{fileId}", consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    @ApiOperation("uploadThumbnail")
    public Mono<FileInfo> uploadThumbnail(
            @PathVariable(value = "fileId") @ApiParam(required = true) @NotBlank final String fileId,
            @RequestPart("file") Mono<FilePart> filePart) {
        log.info("uploadThumbnail for: {}", fileId);
        // The multipart part is passed on as an unsubscribed Mono, so the upload is only read when
        // the service's pipeline is subscribed.
        return service.saveThumbnail(fileId, filePart);
    }

    /**
     * Delete thumbnail for file
     * @param fileId FileInfo ID to delete the thumbnail for
     * @return {@link FileInfo}
     */
    @DeleteMapping(
            value = "/{fileId}",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiOperation("deleteThumbnail")
    public Mono<FileInfo> deleteThumbnail(
            @PathVariable(value = "fileId") @ApiParam(required = true) @NotBlank final String fileId) {
        log.info("deleteThumbnail for: {}", fileId);
        // The service receives the raw id, not a FileInfo, and the FileInfo it emits becomes the
        // JSON response.
        return service.deleteThumbnail(fileId);

    }

    // Returns a plain Set rather than a Mono, so service.supportedMime runs synchronously when the
    // handler is invoked.
    @GetMapping("/supportedMime")
    @ApiOperation("supportedMime")
    public Set<String> supportedMime(){
        log.info("supportedMime");
        return service.supportedMime();
    }
}
