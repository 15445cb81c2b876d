/*
 * Contract for a thumbnail renderer: each implementation names the mime types it handles and turns
 * a resource of one of those types into a scaled image.
 */
package inc.yukawa.chain.modules.docs.service.thumbnail;

import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;

import java.awt.image.BufferedImage;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;

import reactor.core.publisher.Mono;

public interface ThumbnailRendererPlugin {
	String OUTPUT_FORMAT = "PNG";

	Set<MediaType> supportedMime();

	Mono<BufferedImage> render(Resource res, ThumbnailDimension size, MediaType mime);
}
