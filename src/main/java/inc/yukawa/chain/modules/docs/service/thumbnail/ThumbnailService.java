/*
 * Serves per-dimension thumbnails for stored files, generating them and caching them in the file
 * store on the first request. The plain "thumbnail" classifier holds an uploaded custom image, and
 * "thumbnail-<dimension>" holds a generated PNG. Uploading or deleting a custom image first
 * removes it along with every generated size, so later requests regenerate from the current
 * source.
 */
package inc.yukawa.chain.modules.docs.service.thumbnail;

import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.file.FileType;
import inc.yukawa.chain.modules.docs.core.aspect.DocsManagementAspect;
import inc.yukawa.chain.modules.docs.core.aspect.FileStoreAspect;
import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.MimeType;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Service
public class ThumbnailService {
	private static final Logger LOG = LoggerFactory.getLogger(ThumbnailService.class);

	private static final String THUMBNAIL_CLASSIFIER = "thumbnail";

	private FileStoreAspect fileStore;
	private ThumbnailRenderer renderer;
	private DocsManagementAspect docsManagementAspect;

	public ThumbnailService(FileStoreAspect fileStore, ThumbnailRenderer renderer, DocsManagementAspect docsManagementAspect) {
		this.fileStore = fileStore;
		this.renderer = renderer;
		this.docsManagementAspect = docsManagementAspect;
	}

	public Set<String> supportedMime() {
		return renderer.supportedMime().stream().map(MimeType::toString).collect(Collectors.toSet());
	}

	/**
	 * Loads the file record by id, then returns the cached thumbnail for that dimension or
	 * generates one. generateThumbnail is called while the chain is built, but its Mono is only
	 * subscribed when the cache is empty.
	 */
	public Mono<Resource> loadThumbnailResource(FileInfo fileInfo, ThumbnailDimension dim) {
		Assert.notNull(dim, "dimension is mandatory");
		String classifier = classifierFor(dim);
		return docsManagementAspect.loadFile(new FileInfoFilter(fileInfo.getFileId())).flatMap(
				fi -> fileStore.loadFile(fi.getFileId(), fi.getVersion(), classifier).switchIfEmpty(generateThumbnail(fi, dim)));
	}

	/**
	 * This changes the caller's FileInfo in place rather than the loaded record: it becomes a PNG
	 * named after its id, for example abc.png, and the whole thumbnail is read into memory as its
	 * content.
	 */
	public Mono<FileInfo> loadThumbnail(FileInfo fileInfo, ThumbnailDimension dim) {
		return loadThumbnailResource(fileInfo, dim).map(r -> {
			try {
				byte[] bytes = IOUtils.toByteArray(r.getInputStream());
				fileInfo.setMime("image/png");
				fileInfo.setType(FileType.FILE);
				fileInfo.setFileName(fileInfo.getFileId() + ".png");
				fileInfo.setFileContent(bytes);
				return fileInfo;
			} catch (IOException e) {
				LOG.error("read error", e);
				throw new IllegalStateException(e);
			}
		});
	}

	public Mono<Resource> generateThumbnail(FileInfo fi, ThumbnailDimension dim) {
		String classifier = classifierFor(dim);
		// The custom image is tried first, then the original file. The result is encoded to PNG
		// and stored under the dimension classifier before it is emitted; putFile must emit a
		// value, because an empty inner Mono makes zipWhen complete empty and drop the resource.
		return generateFromCustomThumbnail(fi, dim).switchIfEmpty(generateFromOriginalFile(fi, dim)).flatMap(this::asResource)
				.zipWhen(r -> fileStore.putFile(fi.getFileId(), fi.getVersion(), classifier, r), (r, v) -> r);
	}

	private Mono<BufferedImage> generateFromOriginalFile(FileInfo fi, ThumbnailDimension dim) {
		// A null mime, or one that no plugin supports, yields an empty Mono, so without a custom
		// image nothing is generated.
		if (fi.getMime() != null && renderer.isSupported(MediaType.parseMediaType(fi.getMime()))) {
			return fileStore.loadFile(fi.getFileId(), fi.getVersion()).doOnNext(r -> LOG.debug("Generating thumbnail from original file for {} {}", fi.getFileId(), fi.getMime()))
					.flatMap(res -> renderer.render(res, dim, MediaType.parseMediaType(fi.getMime())));
		}
		return Mono.empty();
	}

	private Mono<BufferedImage> generateFromCustomThumbnail(FileInfo fi, ThumbnailDimension dim) {
		return fileStore.loadFile(fi.getFileId(), fi.getVersion(), THUMBNAIL_CLASSIFIER)
				.doOnNext(r -> LOG.debug("Generating from custom thumbnail for {} {}", fi.getFileId(), fi.getMime()))
				.flatMap(res -> renderer.render(res, dim, MediaType.IMAGE_PNG));
	}

	private Mono<Resource> asResource(BufferedImage img) {
		return Mono.just(img).map(i -> {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ImageIO.write(i, "png", baos);
			} catch (IOException e) {
				LOG.error("Image processing exception: ", e);
				throw new IllegalStateException(e);
			}
			return new ByteArrayResource(baos.toByteArray());

		});
	}

	public Mono<FileInfo> saveThumbnail(String fileId, Mono<FilePart> filePart) {
		// Existing thumbnails are cleared before the upload is stored, so no generated size built
		// from the old source survives.
		return docsManagementAspect.loadFile(new FileInfoFilter(fileId)).zipWhen(fi -> clearThumbnails(fi.getFileId(), fi.getVersion()), (r, fid) -> r)
				.doOnNext(fi -> LOG.debug("Deleted thumbnails for {}", fi)).doOnNext(fi -> LOG.debug("Storing new custom thumbnail for {}", fi))
				.zipWhen(fi -> fileStore.putFile(fi.getFileId(), fi.getVersion(), THUMBNAIL_CLASSIFIER, filePart), (r, v) -> r);
	}

	public Mono<FileInfo> deleteThumbnail(String fileId) {
		return docsManagementAspect.loadFile(new FileInfoFilter(fileId)).zipWhen(fi -> clearThumbnails(fi.getFileId(), fi.getVersion()), (r, v) -> r);
	}

	private Mono<String> clearThumbnails(String fileId, Integer version) {
		// Deletes the custom image first, then every dimension's generated file concurrently.
		// collectList waits for all the deletes, and thenReturn yields the id so that the callers'
		// zipWhen receives a value.
		return fileStore.deleteFile(fileId, version, THUMBNAIL_CLASSIFIER).thenMany(Flux.fromArray(ThumbnailDimension.values())).map(this::classifierFor)
				.flatMap(c -> fileStore.deleteFile(fileId, version, c)).collectList().thenReturn(fileId);
	}

	private String classifierFor(ThumbnailDimension dim) {
		// A null dimension maps to the plain classifier shared with custom uploads, while a
		// constant named SMALL would map to thumbnail-small.
		if (dim != null) {
			return THUMBNAIL_CLASSIFIER + "-" + dim.name().toLowerCase();
		}
		return THUMBNAIL_CLASSIFIER;
	}

}
