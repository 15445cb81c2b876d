/*
 * Turns JPEG, PNG, GIF and BMP images into thumbnails. render defers the work into a Mono, and on
 * subscription the resource's stream is decoded with ImageIO and scaled by Thumbnailator to fit
 * the requested width and height.
 */
package inc.yukawa.chain.modules.docs.service.thumbnail;

import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class ImageThumbnailRendererPlugin implements ThumbnailRendererPlugin {

	private static final Logger LOG = LoggerFactory.getLogger(ImageThumbnailRendererPlugin.class);
	/**
	 * These are the exact mime types this plugin claims, and ThumbnailRenderer maps each one to
	 * this plugin.
	 */
	public static final Set<MediaType> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(MediaType.IMAGE_JPEG, MediaType.IMAGE_PNG, MediaType.IMAGE_GIF,
			MediaType.valueOf("image/bmp")));

	@Value("${chain.docs.thumbnail.outputQuality:0.8}")
	private float outputQuality;

	public ImageThumbnailRendererPlugin() {
	}

	@Override
	public Set<MediaType> supportedMime() {
		return SUPPORTED_TYPES;
	}

	@Override
	public Mono<BufferedImage> render(Resource res, ThumbnailDimension size, MediaType mime) {
		// map runs only on subscription, so an IllegalStateException thrown by toThumbnail reaches
		// the subscriber as an error signal rather than being thrown from render.
		return Mono.just(res).map(r -> toThumbnail(r, size));
	}

	private BufferedImage toThumbnail(Resource res, ThumbnailDimension size) {
		try {
			// load source image
			BufferedImage img = ImageIO.read(res.getInputStream());
			// size keeps the aspect ratio inside the bounds, so a 1000x500 image asked for 200x200
			// comes out as 200x100.
			return Thumbnails.of(img).size(size.getWidth(), size.getHeight()).outputFormat(OUTPUT_FORMAT).outputQuality(outputQuality)
					.asBufferedImage();

		} catch (IOException e) {
			LOG.error("Thumbnail generation exception: ", e);
			throw new IllegalStateException(e);
		}
	}
}
