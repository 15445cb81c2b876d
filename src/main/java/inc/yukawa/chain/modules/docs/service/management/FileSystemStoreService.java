/*
 * Stores versioned files on the local disk under a root directory and serves them back as reactive
 * `Mono` results. Every entry point maps (fileId, version, classifier) through `toPath`, which
 * validates the arguments and places the file in a subdirectory named by the first two characters
 * of the fileId. Each `putFile` overload funnels into the `Function`-based `putFile`: it creates
 * the parent directory, runs the supplied writer, then reports the stored size. Loading yields an
 * empty `Mono` when the file is absent, and deletion succeeds whether or not the file existed.
 */
package inc.yukawa.chain.modules.docs.service.management;

import inc.yukawa.chain.modules.docs.core.aspect.FileStoreAspect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.util.Assert;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class FileSystemStoreService implements FileStoreAspect {
    private static final Logger LOG = LoggerFactory.getLogger( FileSystemStoreService.class );
    /**
     * Base directory for every stored file; `toPath` rejects any resolved path that normalizes to
     * somewhere outside it.
     */
    private Path root;

    public FileSystemStoreService(Path root) {
        this.root = root;
    }

    @Override
    public Mono<Resource> loadFile(String fileId, Integer version, String classifier) {
        // `toPath` runs inside the supplier, so validation failures surface as an error signal on
        // subscription. The `filter` turns a missing file into an empty `Mono` instead of a
        // resource that fails when read.
        return Mono.<Resource>fromSupplier( () -> new FileSystemResource( toPath(fileId, version, classifier) ) )
                .filter( Resource::exists );
    }

    @Override
    public Mono<Long> putFile(String fileId, Integer version, String classifier, Mono<FilePart> filePart) {
        return putFile(fileId, version, classifier, dest -> save( dest, filePart ));
    }

    @Override
    public Mono<Long> putFile(String fileId, Integer version, String classifier, Resource resource) {
        return putFile(fileId, version, classifier, dest -> save( dest, resource ));
    }

    public Mono<Long> putFile(String fileId, Integer version, String classifier, Function<Path, Mono<Void>> targetWriter) {
        // Resolved eagerly, so an invalid argument throws straight from this call rather than
        // through the returned `Mono`.
        Path dest = toPath( fileId, version, classifier );
        Mono<Path> createDir = Mono.create( sink -> {
            try {
                Files.createDirectories( dest.getParent() );
                LOG.trace( "Created dir: {}", dest.getParent() );
                sink.success( dest );
            } catch (IOException e) {
                LOG.error( "Dir creation error for: " + dest.getParent(), e );
                sink.error( e );
            }
        } );
        // The writer runs only after the directory exists. On any error, a deletion via the
        // two-argument `deleteFile` is fired on the elastic scheduler without being awaited, and
        // the original error still reaches the caller. The size is read only after the writer
        // completes successfully.
        return createDir
                .flatMap( dir -> targetWriter.apply( dest ) )
                .doOnSuccess( v -> LOG.info( "Saved {}", dest ) )
                .doOnError( e -> this.deleteFile( fileId, version )
                        .subscribeOn( Schedulers.elastic() ).subscribe() )
                .then( Mono.fromSupplier( () -> {
                    try {
                        return Files.size( dest );
                    } catch (IOException e) {
                        LOG.error( "File size obtaining error for: " + dest, e );
                        // A size that cannot be read is reported as 0 rather than failing an
                        // upload whose write already succeeded.
                        return 0L;
                    }
                } ) );
    }

    @Override
    public Mono<Void> deleteFile(String fileId, Integer version, String classifier) {
        return Mono.create( sink -> {
            try {
                Path dest = toPath( fileId, version, classifier );
                // `deleteIfExists` makes removing an absent file a success; the logged flag tells
                // the two cases apart.
                boolean b = Files.deleteIfExists( dest );
                LOG.info( "Deleted {} with status {}", dest, b );
                sink.success();
            } catch (IOException e) {
                LOG.error( "Delete error for: " + toPath( fileId, version, classifier ), e );
                sink.error( e );
            }
        } );
    }

    private Path toPath(String fileId, Integer version, String classifier) {
        validate( fileId, version, classifier );
        // For example, fileId "abc123", version 2 and classifier "pdf" resolve to
        // root/ab/abc123-v2.pdf.
        Path path = root
                .resolve( fileId.substring( 0, 2 ) )
                .resolve( fileName( fileId, version, classifier ) );
        // stored files must stay inside the root directory
        Assert.isTrue( path.normalize().startsWith( root.normalize() ), "illegal fileId" );
        return path;
    }

    private Mono<Void> save(Path dest, Mono<FilePart> part) {
        return part.flatMap( p -> p.transferTo( dest ) );
    }

    private Mono<Void> save(Path dest, Resource r) {
        // Copies synchronously when the writer function is applied, which happens after the
        // directory exists. `REPLACE_EXISTING` overwrites a file already stored under the same
        // name.
        try (InputStream in = r.getInputStream()) {
            Files.copy( in, dest, StandardCopyOption.REPLACE_EXISTING );
            return Mono.empty();
        } catch (IOException e) {
            LOG.error( "Exception: ", e );
            return Mono.error( e );
        }
    }

    private void validate(String fileId, Integer version, String classifier) {
        Assert.hasText( fileId, "fileId can't be blank" );
        // At least three characters, so `substring(0, 2)` in `toPath` always has two characters to
        // take for the subdirectory.
        Assert.isTrue( fileId.length() > 2, "fileId has to be at least 3 chars long" );
        Assert.notNull( version, "version can't be null" );
        Assert.isTrue( version > 0, "version must be positive" );
        Assert.isTrue( isValidFileName( fileId, version, classifier ), "illegal fileId" );
    }

    public static boolean isValidFileName(String fileId, Integer version, String classifier) {
        try {
            // Only resolving the canonical path matters: an `IOException` here marks the name as
            // unusable on this file system.
            new File( fileName( fileId, version, classifier ) ).getCanonicalPath();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static String fileName(String fileId, Integer version, String classifier) {
        String baseName = fileId + "-v" + version;
        // A null classifier yields a name with no suffix, such as "abc123-v2".
        if (classifier != null) {
            return baseName + "." + classifier;
        }
        return baseName;
    }
}
