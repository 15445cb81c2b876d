/*
 * Routes thumbnail requests by mime type to the ThumbnailRendererPlugin beans that Spring injects,
 * and answers with an empty Mono for types that no plugin claims.
 */
package inc.yukawa.chain.modules.docs.service.thumbnail;

import inc.yukawa.chain.modules.docs.core.aspect.ThumbnailDimension;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class ThumbnailRenderer {
	private static final Logger LOG = LoggerFactory.getLogger(ThumbnailRenderer.class);

	/**
	 * The map is filled once in the constructor; if two plugins claim the same type, the one later
	 * in the list wins because put replaces the earlier entry.
	 */
	private Map<MediaType, ThumbnailRendererPlugin> pluginsMap = new HashMap<>();

	public ThumbnailRenderer(List<ThumbnailRendererPlugin> plugins) {
		plugins.forEach(p -> p.supportedMime().forEach(m -> pluginsMap.put(m, p)));
	}

	public boolean isSupported(MediaType mime) {
		return pluginsMap.containsKey(mime);
	}

	public Set<MediaType> supportedMime() {
		// This returns the map's live key view, not a copy.
		return pluginsMap.keySet();
	}

	public Mono<BufferedImage> render(Resource resource, ThumbnailDimension size, MediaType mime) {
		if (!isSupported(mime)) {
			return Mono.empty();
		}
		// doOnError only logs, and the error still reaches the caller.
		return pluginsMap.get(mime).render(resource, size, mime).doOnError(e -> LOG.error("Unable to generate thumbnail", e));
	}
}
