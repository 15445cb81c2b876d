/*
 * Makes a thumbnail of a PDF's first page. render defers the work into a Mono; on subscription
 * PDFBox loads the document from the resource and rasterises page 0, then Thumbnailator scales
 * that image to fit the requested bounds.
 */
package inc.yukawa.chain.modules.docs.service.thumbnail;

import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class PdfThumbnailRendererPlugin implements ThumbnailRendererPlugin {

	private static final Logger LOG = LoggerFactory.getLogger(PdfThumbnailRendererPlugin.class);
	public static final Set<MediaType> SUPPORTED_TYPES = Collections.singleton(MediaType.APPLICATION_PDF);

	@Value("${chain.docs.thumbnail.outputQuality:0.8}")
	private float outputQuality;

	public PdfThumbnailRendererPlugin() {
	}

	@Override
	public Set<MediaType> supportedMime() {
		return SUPPORTED_TYPES;
	}

	@Override
	public Mono<BufferedImage> render(Resource res, ThumbnailDimension size, MediaType mime) {
		// The work happens inside map at subscription time, so a load or render failure, rethrown
		// as IllegalStateException, becomes an error signal of the returned Mono.
		return Mono.just(res).map(r -> toThumbnail(r, size));
	}

	private BufferedImage toThumbnail(Resource res, ThumbnailDimension size) {
		// try-with-resources closes the document after the scaled copy is returned, on success and
		// on failure alike.
		try (PDDocument document = PDDocument.load(res.getInputStream())) {
			// Create a renderer for the document
			PDFRenderer renderer = new PDFRenderer(document);
			// Page index 0 is the first page, and PDFBox renders it at scale 1, or 72 DPI, so an
			// A4 page gives about 595x842 pixels before scaling.
			BufferedImage data = renderer.renderImage(0);
			return Thumbnails.of(data).size(size.getWidth(), size.getHeight()).outputFormat(OUTPUT_FORMAT).outputQuality(outputQuality)
					.asBufferedImage();
		} catch (IOException e) {
			LOG.error("Thumbnail generation exception: ", e);
			throw new IllegalStateException(e);
		}
	}
}
