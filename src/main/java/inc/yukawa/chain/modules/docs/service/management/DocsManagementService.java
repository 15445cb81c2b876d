/*
 * Keeps a document tree whose metadata lives in FileInfoRepository, whose content bytes live in
 * FileStoreAspect under a fileId and version, and whose replaced versions go to
 * FileHistoryRepository. Reads and most writes first narrow the lookup filter with an
 * AccessRightsFilter built from the caller's name, roles and groups, and admins get an empty
 * filter. Writes check the target, its parent directory and name uniqueness before persisting, and
 * uploads store content before metadata. Each Sync variant then waits on the RepoMonitor until the
 * fileId shows up or disappears. FileInfo and filter objects passed in are mutated in place.
 */
package inc.yukawa.chain.modules.docs.service.management;

import inc.yukawa.chain.base.core.domain.access.AccessRights;
import inc.yukawa.chain.base.core.domain.access.AccessRightsFilter;
import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.file.FileInfo;
import inc.yukawa.chain.base.core.domain.file.FileInfoFilter;
import inc.yukawa.chain.base.core.domain.file.FileType;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.util.TreeNode;
import inc.yukawa.chain.modules.docs.core.aspect.DocsManagementAspect;
import inc.yukawa.chain.modules.docs.core.aspect.FileStoreAspect;
import inc.yukawa.chain.modules.docs.service.repository.FileHistoryRepository;
import inc.yukawa.chain.modules.docs.service.repository.FileInfoRepository;
import inc.yukawa.chain.modules.docs.service.security.AuthContextService;
import inc.yukawa.chain.modules.docs.service.security.FileAccessTokenService;
import inc.yukawa.chain.modules.docs.service.util.RepoMonitor;
import inc.yukawa.chain.security.domain.AccessToken;

import java.net.URLConnection;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.function.Tuple2;
import reactor.util.function.Tuple3;
import reactor.util.function.Tuples;

/**
 * Document management system core implementation.
 */
public class DocsManagementService implements DocsManagementAspect {

    private static final Logger LOG = LoggerFactory.getLogger(DocsManagementService.class);

    private final FileInfoRepository fileInfoRepo;
    private final FileHistoryRepository fileHistoryRepo;
    private final AuthContextService authContextSrv;
    private final FileStoreAspect fileStore;
    /**
     * Keyed by fileId; the Sync methods block on it so a caller sees its own change once the Mono
     * completes.
     */
    private final RepoMonitor<String, FileInfo> monitor;
    /**
     * Turns a FileInfo into an access token and back, which lets downloadWithToken skip the caller
     * scope.
     */
    private final FileAccessTokenService tokenService;

    /**
     * When true, each upload over an existing file increments the version and archives the
     * previous metadata; when false, the version number is kept.
     */
    @Value("${chain.docs.file.history.enabled:true}")
    private boolean historyEnabled;

    public DocsManagementService(FileInfoRepository fileInfoRepo, FileHistoryRepository fileHistoryRepo, AuthContextService authContextSrv,
                                 FileStoreAspect fileStore, RepoMonitor<String, FileInfo> monitor, FileAccessTokenService tokenService) {
        this.fileInfoRepo = fileInfoRepo;
        this.fileHistoryRepo = fileHistoryRepo;
        this.authContextSrv = authContextSrv;
        this.fileStore = fileStore;
        this.monitor = monitor;
        this.tokenService = tokenService;
    }

    @Override
    public Mono<FileInfo> loadFile(FileInfoFilter filter) {
        // The filter gets the caller's read scope, so an entry the caller may not read gives an
        // empty Mono rather than an error.
        return withCallerReadScope(filter).flatMap(fileInfoRepo::read);
    }

    @Override
    public Mono<FileInfo> loadHomeDir() {
        // Looks for a directory named after the principal under parent "home". A missing
        // principal, a missing directory and a directory the caller cannot read all end in the
        // same error.
        return authContextSrv.authPrincipal()
                .map(username -> {
                    FileInfoFilter f = new FileInfoFilter();
                    f.setType(FileType.DIRECTORY);
                    f.setParentId("home");
                    f.setFileName(username);
                    return f;
                }).flatMap(this::withCallerReadScope)
                .flatMap(fileInfoRepo::read)
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No home folder or not accessible")));
    }

    @Override
    public Mono<Tuple2<FileInfo, Resource>> downloadFile(FileInfoFilter filter) {
        // The requested version is saved before the filter is cleared, so the access check runs
        // against the current entry. For example, a request for version 2 of a file now at 5
        // returns the metadata of version 5 with the content of version 2. With no request it uses
        // the current version, and a null current version counts as 1.
        Integer requestedVersion = filter.getVersion();
        // we need to ignore version to load last file,
        // then from last file find out if we should load prev version
        filter.setVersion(null);
        return loadFile(filter)
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such file or not accessible " + filter)))
                .zipWhen(fi -> {
                    int lastVersion = fi.getVersion() != null ? fi.getVersion().intValue() : 1;
                    Integer version = requestedVersion != null ? requestedVersion.intValue() : lastVersion;
                    return fileStore.loadFile(fi.getFileId(), version)
                            .map(r -> withFileName((FileSystemResource) r, fi.getFileName()));
                });
    }

    @Override
    public Mono<Tuple2<FileInfo, Resource>> downloadWithToken(String token) {
        // No caller scope applies here; the token alone decides the fileId and version. The
        // resource name also comes from the token, not from the current metadata.
        FileInfo fi = tokenService.parseFileInfo(token);
        return fileInfoRepo.read(new FileInfoFilter(fi.getFileId()))
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such file: {}" + fi.getFileId())))
                .zipWhen(f -> {
                    int lastVersion = f.getVersion() != null ? f.getVersion().intValue() : 1;
                    Integer version = fi.getVersion() != null ? fi.getVersion().intValue() : lastVersion;
                    return fileStore.loadFile(f.getFileId(), version)
                            .map(r -> withFileName((FileSystemResource) r, fi.getFileName()));
                });
    }

    @Override
    public Mono<QueryResult<FileInfo>> queryFiles(FileInfoFilter filter) {
        return withCallerReadScope(filter).flatMap(fileInfoRepo::query);
    }

    @Override
    public Mono<QueryResult<FileInfo>> queryFileHistory(FileInfoFilter filter) {
        // Finds the visible files, then queries the history repository once per fileId and
        // flattens the archived versions into one result. The current version of each file is not
        // included, and flatMap may interleave the per-file results.
        return withCallerReadScope(filter).flatMap(fileInfoRepo::query)
                .flatMapIterable(QueryResult::getItems)
                .map(FileInfo::getFileId)
                .map(FileInfoFilter::new)
                .flatMap(fileHistoryRepo::query)
                .flatMapIterable(QueryResult::getItems)
                .collectList()
                .map(l -> new QueryResult<>("queryFileHistory", FileInfo.class, l));
    }

    /**
     * A null fileId means a brand-new file at version 1; otherwise the content of the existing
     * file with that id is replaced. The MIME type is guessed from the name only when the caller
     * gave none.
     */
    public Mono<FileInfo> uploadFile(FileInfo fi, Mono<FilePart> filePart) {
        Assert.hasText(fi.getParentId(), "parentId is mandatory");
        Assert.hasText(fi.getFileName(), "fileName is mandatory");
        fi.setType(FileType.FILE);
        fi.setFileContent(null); // read from filePart
        fi.setMime(fi.getMime() != null ? fi.getMime() : mimeFor(fi.getFileName()));
        if (fi.getFileId() == null) {
            // new file store
            return storeNewFile(fi, filePart);
        } else {
            return storeExistingFile(fi, filePart);
        }
    }

    @Override
    public Mono<FileInfo> uploadFileSync(FileInfo fileInfo, Mono<FilePart> filePart) {
        return uploadFile(fileInfo, filePart).flatMap(f -> monitor.untilPresent(f.getFileId(), f));
    }

    /**
     * Order matters: it reads with write scope, refuses directories that still have children,
     * deletes the metadata, deletes the current content version, and last removes the archived
     * versions. An inaccessible entry fails before anything is removed.
     */
    public Mono<FileInfo> deleteFiles(FileInfoFilter fileInfoFilter) {
        return withCallerWriteScope(fileInfoFilter).flatMap(fileInfoRepo::read)
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such file or not accessible " + fileInfoFilter)))
                .flatMap(this::hasNoChildren)
                .zipWhen(f -> fileInfoRepo.deleteKey(f.getFileId()), (fi, i) -> fi)
                .flatMap(fi -> fileStore.deleteFile(fi.getFileId(), fi.getVersion() != null ? fi.getVersion().intValue() : 1).thenReturn(fi))
                .zipWhen(fi -> deleteHistory(fi).collectList(), (fi, fhl) -> fi);
    }

    /**
     * Helper method which deletes all the versions of the <code>FileInfo</code> (except the version of itself)
     */
    public Flux<FileInfo> deleteHistory(FileInfo file) {
        // A null version or version 1 means nothing was ever archived. Otherwise each history
        // entry is removed from the repository and then its stored content, using the entry's own
        // version (null counts as 1).
        if ((file.getVersion() != null) && (file.getVersion().intValue() > 1)) {
            return fileHistoryRepo.find(new FileInfoFilter(file.getFileId()))
                    .flatMap(fh -> fileHistoryRepo.delete(fh).thenReturn(fh))
                    .flatMap(fh -> fileStore.deleteFile(fh.getFileId(), fh.getVersion() != null ? fh.getVersion().intValue() : 1).thenReturn(fh));
        } else {
            return Flux.empty();
        }
    }

    @Override
    public Mono<FileInfo> deleteFilesSync(FileInfoFilter fileInfoFilter) {
        // Completes only after the monitor no longer sees the fileId.
        return deleteFiles(fileInfoFilter).flatMap(f -> monitor.untilMissing(f.getFileId()).thenReturn(f));
    }

    /**
     * A fileId supplied by the client is kept and checked against existing entries; otherwise a
     * random UUID is used. Write access to the parent and a free name there are required. The
     * Change is set before withPerms because a directory directly under ROOT takes its rights from
     * the change user.
     */
    public Mono<FileInfo> createDir(FileInfo dir) {
        Assert.hasText(dir.getFileName(), "fileName is mandatory");
        Assert.hasText(dir.getParentId(), "parentId is mandatory");
        if (dir.getFileId() == null) {
            dir.setFileId(UUID.randomUUID().toString());
        }
        return writeDir(dir.getParentId())
                .zipWith(assertUniquePath(dir), (old, d) -> d)
                .flatMap(this::assertUniqueFileId)
                .flatMap(this::withChange)
                .flatMap(this::withPerms)
                .map(d -> {
                    // Created and change share the same Change; version, MIME type and content are
                    // cleared because directories have none.
                    d.setCreated(d.getChange());
                    d.setType(FileType.DIRECTORY);
                    d.setMime(null);
                    d.setFileContent(null);
                    d.setVersion(null);
                    return d;
                })
                .flatMap(f -> fileInfoRepo.put(f.getFileId(), f));
    }

    @Override
    public Mono<FileInfo> createDirSync(FileInfo dir) {
        return createDir(dir).flatMap(f -> monitor.untilPresent(f.getFileId(), f));
    }

    /**
     * Creates the home directory for the given <code>user</code>.<br />
     * If it already exists the current directory is returned.
     */
    @Override
    public Mono<FileInfo> createHomeDir(String user) {
        // Runs no access check and no parent lookup. If the user's directory already exists under
        // "home" it is returned unchanged and the random id below goes unused. Otherwise a new one
        // is stored that only this user may read and write, and it waits until the monitor sees
        // it.
        final FileInfo homeDir = new FileInfo();
        homeDir.setParentId("home");
        homeDir.setFileId(UUID.randomUUID().toString());
        homeDir.setFileName(user);
        homeDir.setType(FileType.DIRECTORY);
        homeDir.setChange(new Change(user, new Date()));
        homeDir.setCreated(homeDir.getChange());
        homeDir.setAccessRights(new AccessRights());
        homeDir.getAccessRights().setReadUsers(Collections.singleton(user));
        homeDir.getAccessRights().setWriteUsers(Collections.singleton(user));
        homeDir.setTags(Collections.singletonList("home"));
        return loadByPath(user, "home")
                .switchIfEmpty(fileInfoRepo.put(homeDir.getFileId(), homeDir).flatMap(f -> monitor.untilPresent(f.getFileId(), f)));
    }

    /**
     * Covers both renaming and moving. The stored entry must be writable as the given type, the
     * target parent must be writable, and the name must be free there.
     */
    public Mono<FileInfo> editFile(FileInfo file) {

        Assert.hasText(file.getFileId(), "fileId is mandatory");
        Assert.hasText(file.getFileName(), "fileName is mandatory");
        Assert.hasText(file.getParentId(), "parentId is mandatory");

        // write access is required on both the file and its parent dir
        if ((file.getMime() == null) && (FileType.DIRECTORY != file.getType())) {
            file.setMime(mimeFor(file.getFileName()));
        }
        // Content never travels through edits; only metadata is rewritten.
        file.setFileContent(null); // filter out possibly uploaded file contents
        final Mono<FileInfo> currFile;
        if (file.getType() == FileType.DIRECTORY) {
            currFile = writeDir(file.getFileId());
        } else {
            currFile = writeFile(file.getFileId());
        }
        // All three checks must succeed; any error fails the whole edit before anything is
        // written.
        final Mono<Tuple3<FileInfo, FileInfo, FileInfo>> dirs = Mono.zip(currFile, writeDir(file.getParentId()), assertUniquePath(file));
        return dirs.map(Tuple2::getT1)
                .map(old -> {
                    // Created, type and version always come from the stored entry, so an edit
                    // cannot change them.
                    file.setCreated(old.getCreated());
                    file.setType(old.getType());
                    file.setVersion(old.getVersion());
                    return file;
                }).flatMap(this::withChange)
                .flatMap(this::withPerms)
                .flatMap(f -> fileInfoRepo.put(f.getFileId(), f));
    }

    @Override
    public Mono<FileInfo> editFileSync(FileInfo file) {
        // Forcing FILE makes editFile check write access as a file, not a directory.
        file.setType(FileType.FILE);
        return editFile(file).flatMap(f -> monitor.untilPresent(f.getFileId(), f));
    }

    /**
     * The bytes must be carried in fileContent, because storeNewFile(fi) asserts that they are
     * present.
     */
    public Mono<FileInfo> createFile(FileInfo fi) {
        Assert.hasText(fi.getParentId(), "parentId is mandatory");
        Assert.hasText(fi.getFileName(), "fileName is mandatory");
        fi.setType(FileType.FILE);
        fi.setMime(fi.getMime() != null ? fi.getMime() : mimeFor(fi.getFileName()));
        return storeNewFile(fi);
    }

    @Override
    public Mono<FileInfo> createFileSync(FileInfo file) {
        file.setType(FileType.FILE);
        return createFile(file).flatMap(f -> monitor.untilPresent(f.getFileId(), f));
    }

    private Mono<FileInfo> storeNewFile(FileInfo fi) {
        Assert.notNull(fi.getFileContent(), "fileContent is mandatory");
        return storeNewFile(fi, null);
    }

    /**
     * Any fileId given is replaced by a fresh UUID and the version reset to 1. Content is written
     * first, and the size that putFile reports is stored on the metadata.
     */
    private Mono<FileInfo> storeNewFile(FileInfo fi, Mono<FilePart> filePart) {
        fi.setFileId(UUID.randomUUID().toString());
        fi.setVersion(1);
        return writeDir(fi.getParentId())
                .zipWith(assertUniquePath(fi), (dir, file) -> file)
                .flatMap(this::withCreatedAndChange)
                .flatMap(this::withPerms)
                .zipWhen(f -> {
                    // A null filePart marks the createFile path, where the bytes come from
                    // fileContent.
                    if (filePart == null) {
                        return fileStore.putFile(f.getFileId(), f.getVersion(), new ByteArrayResource(f.getFileContent()));
                    } else {
                        return fileStore.putFile(f.getFileId(), f.getVersion(), filePart);
                    }
                })
                .map(this::withFileSize)
                .map(f -> {
                    // Clears the bytes so they are not persisted with the metadata.
                    f.setFileContent(null);
                    return f;
                })
                .flatMap(f -> fileInfoRepo.put(f.getFileId(), f));
    }

    /**
     * Steps run in order: access and uniqueness checks, version check and bump, copy of created,
     * archive of the old metadata, fresh change and perms, content under the new version, then
     * metadata. For example, stored version 3 and an upload carrying 3 or null gives version 4,
     * and the version-3 metadata goes to history.
     */
    private Mono<FileInfo> storeExistingFile(FileInfo fi, Mono<FilePart> filePart) {
        Assert.hasText(fi.getFileId(), "fileId is mandatory");
        final Mono<Tuple3<FileInfo, FileInfo, FileInfo>> dirs = Mono.zip(writeFile(fi.getFileId()), writeDir(fi.getParentId()), assertUniquePath(fi));
        return dirs.map(Tuple2::getT1)
                .flatMap(old -> withVersion(fi, old))
                .flatMap(old -> withCreatedFromOld(fi, old))
                .flatMap(this::archiveOldVersion)
                .map(old -> fi)
                .flatMap(this::withChange)
                .flatMap(this::withPerms)
                .zipWhen(f -> fileStore.putFile(f.getFileId(), f.getVersion(), filePart))
                .map(this::withFileSize)
                .flatMap(f -> fileInfoRepo.put(f.getFileId(), f));
    }

    public Mono<FileInfo> editDir(FileInfo dir) {
        // Directories carry no MIME type or version, so these are cleared before the shared edit
        // path.
        dir.setMime(null); //remove MIME
        dir.setVersion(null);
        dir.setType(FileType.DIRECTORY);
        return editFile(dir);
    }

    @Override
    public Mono<FileInfo> editDirSync(FileInfo dir) {
        return editDir(dir).flatMap(f -> monitor.untilPresent(f.getFileId(), f));
    }

    @Override
    public Mono<TreeNode<FileInfo>> dirTree() {
        // Only directories the caller may read take part, so the tree reflects the caller's view.
        FileInfoFilter dirsOnly = new FileInfoFilter();
        dirsOnly.setType(FileType.DIRECTORY);
        return queryFiles(dirsOnly).map(QueryResult::getItems)
                .map(this::asTree);
    }

    @Override
    public Mono<AccessToken<?>> generateAccessToken(FileInfoFilter filter, Instant expiration) {
        // lookup file using access rights, then add version to file info (instead of token)
        return loadFile(new FileInfoFilter(filter.getFileId()))
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such file or not accessible " + filter)))
                .map(fi -> {
                    // The version lives in the token's FileInfo; null makes the download serve
                    // whatever version is current at that time.
                    fi.setVersion(filter.getVersion()); // null for unspecified version
                    return (AccessToken<?>) tokenService.createToken(fi, expiration);
                });
    }

    /**
     * Explicit rights are kept. An entry directly under "ROOT" gets only its change user as reader
     * and writer, so change must be set first. Otherwise the parent's AccessRights object is
     * assigned as-is, and a missing parent is an error.
     */
    private Mono<FileInfo> withPerms(FileInfo fileInfo) {
        if (fileInfo.getAccessRights() != null) {
            return Mono.just(fileInfo);
        } else  if ("ROOT".equals(fileInfo.getParentId())) {
            fileInfo.setAccessRights(new AccessRights());
            fileInfo.getAccessRights().setReadUsers(new HashSet<>(Collections.singleton(fileInfo.getChange().getUser())));
            fileInfo.getAccessRights().setWriteUsers(new HashSet<>(Collections.singleton(fileInfo.getChange().getUser())));
            return Mono.just(fileInfo);
        }
        return fileInfoRepo.load(fileInfo.getParentId())
                .switchIfEmpty(Mono.error(new IllegalArgumentException("no such parent")))
                .map(p -> {
                    fileInfo.setAccessRights(p.getAccessRights());
                    return fileInfo;
                });
    }

    /**
     * With no authenticated principal this Mono is empty and the calling chain emits nothing.
     */
    private Mono<FileInfo> withChange(FileInfo file) {
        return authContextSrv.authPrincipal().map(user -> {
            file.setChange(new Change(user, new Date()));
            return file;
        });
    }

    private Mono<FileInfo> withCreatedAndChange(FileInfo file) {
        return authContextSrv.authPrincipal().map(user -> {
            file.setChange(new Change(user, new Date()));
            file.setCreated(file.getChange());
            return file;
        });
    }

    /**
     * Optimistic locking: a supplied version must equal the stored one. For example, stored 5 and
     * uploaded 4 fails. With history on, the new version is stored+1 (null stored gives 1); with
     * it off, the stored number stays. The old entry is passed on for archiving.
     */
    private Mono<FileInfo> withVersion(FileInfo file, FileInfo old) {
        if (file.getVersion() != null && !file.getVersion().equals(old.getVersion())) {
            return Mono.error(new DataIntegrityViolationException("Concurrent modification exception, file version " +
                    old.getVersion() + " does not match uploaded file version: " + file.getVersion()));
        }
        if (historyEnabled) {
            file.setVersion(old.getVersion() != null ? old.getVersion().intValue() + 1 : 1);
        } else {
            file.setVersion(old.getVersion() != null ? old.getVersion().intValue() : 1);
        }
        return Mono.just(old);
    }

    /**
     * Archives the stored entry, which still carries the previous version number.
     */
    private Mono<FileInfo> archiveOldVersion(FileInfo fileInfo) {
        if (historyEnabled) {
            return fileHistoryRepo.put(fileInfo);
        } else {
            return Mono.just(fileInfo);
        }
    }

    private Mono<FileInfo> withCreatedFromOld(FileInfo file, FileInfo old) {
        file.setCreated(old.getCreated());
        return Mono.just(old);
    }

    /**
     * No access filter is applied, so uniqueness checks also see entries the caller cannot read.
     */
    private Mono<FileInfo> loadByPath(String fileName, String parentId) {
        FileInfoFilter f = new FileInfoFilter();
        f.setFileName(fileName);
        f.setParentId(parentId);
        return fileInfoRepo.read(f);
    }

    private Mono<FileInfoFilter> withCallerReadScope(FileInfoFilter filter) {
        return callerReadScope().map(scope -> {
            filter.setAccessFilter(scope);
            return filter;
        });
    }

    private Mono<FileInfoFilter> withCallerWriteScope(FileInfoFilter filter) {
        return callerWriteScope().map(scope -> {
            filter.setAccessFilter(scope);
            return filter;
        });
    }

    private FileInfo withFileSize(Tuple2<FileInfo, Long> fileAndSize) {
        fileAndSize.getT1().setFileSize(fileAndSize.getT2());
        return fileAndSize.getT1();
    }

    private Mono<FileInfo> writeDir(String dirId) {
        FileInfoFilter lookup = new FileInfoFilter(dirId);
        lookup.setType(FileType.DIRECTORY);
        return withCallerWriteScope(lookup)
                .flatMap(fileInfoRepo::read)
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such dir or not accessible: " + dirId)));
    }

    private Mono<FileInfo> writeFile(String fileId) {
        FileInfoFilter lookup = new FileInfoFilter(fileId);
        lookup.setType(FileType.FILE);
        return withCallerWriteScope(lookup)
                .flatMap(fileInfoRepo::read)
                .switchIfEmpty(Mono.error(new DataIntegrityViolationException("No such file or not accessible: " + fileId)));
    }

    /**
     * A name clash counts only when the entry at that parent and name has a different fileId, so
     * an entry keeping its own name passes. For example, renaming A to a name held by B in the
     * same parent fails with "name@parentId". Emits the existing entry or the input.
     */
    private Mono<FileInfo> assertUniquePath(FileInfo fileInfo) {
        return loadByPath(fileInfo.getFileName(), fileInfo.getParentId()).flatMap(f -> {
            if (!Objects.equals(fileInfo.getFileId(), f.getFileId())) {
                return Mono.<FileInfo>error(new DuplicateKeyException(f.getFileName() + "@" + f.getParentId()));
            }
            return Mono.just(f);
        }).defaultIfEmpty(fileInfo);
    }

    /**
     * Fails when any entry already uses this id, whether or not the caller can see it.
     */
    private Mono<FileInfo> assertUniqueFileId(FileInfo fileInfo) {
        if (fileInfo.getFileId() != null) {
            return fileInfoRepo.load(fileInfo.getFileId())
                    .flatMap(f -> Mono.<FileInfo>error(new DuplicateKeyException("File with given fileId already exists: " + f.getFileId())))
                    .defaultIfEmpty(fileInfo);
        } else {
            return Mono.just(fileInfo);
        }
    }

    /**
     * Takes at most one child, since one is enough to refuse; files, having no children, always
     * pass.
     */
    private Mono<FileInfo> hasNoChildren(FileInfo f) {
        FileInfoFilter children = new FileInfoFilter();
        children.setParentId(f.getFileId());
        return fileInfoRepo.find(children).next()
                .flatMap(child -> Mono.<FileInfo>error(new DataIntegrityViolationException("Directory is not empty: " + f.getFileId())))
                .defaultIfEmpty(f);
    }

    private Mono<AccessRightsFilter> callerReadScope() {
        return callerScope(false);
    }

    private Mono<AccessRightsFilter> callerWriteScope() {
        return callerScope(true);
    }

    /**
     * A missing auth context becomes an "anonymous" caller with no roles or groups. ROLE_ADMIN or
     * ROLE_DOCS_ADMIN gets an unrestricted filter. Others get their name and groups in the first
     * and third constructor positions for reads, and in the second and fourth for writes.
     */
    private Mono<AccessRightsFilter> callerScope(boolean writeScope) {
        return authContextSrv.callerRolesAndGroups()
                .defaultIfEmpty(Tuples.of("anonymous", new HashSet<>(), new HashSet<>()))
                .doOnNext(tuple -> LOG.debug("Caller scope: user={}, roles={}, groups={}", tuple.getT1(), tuple.getT2(), tuple.getT3()))
                .map(tuple -> {
                    if (tuple.getT2().contains("ROLE_ADMIN") || tuple.getT2().contains("ROLE_DOCS_ADMIN")) {
                        return new AccessRightsFilter();  // admins has access to everything
                    } else {
                        if (writeScope) {
                            return new AccessRightsFilter(null, Collections.singleton(tuple.getT1()), null, tuple.getT3());
                        } else {
                            return new AccessRightsFilter(Collections.singleton(tuple.getT1()), null, tuple.getT3(), null);
                        }
                    }
                });
    }

    /**
     * The ROOT entry is kept out of the map. A directory whose parent is not among the given list,
     * such as one whose parent the caller cannot read, hangs directly under the root. Duplicate
     * fileIds would make toMap throw IllegalStateException.
     */
    private TreeNode<FileInfo> asTree(List<FileInfo> dirs) {
        TreeNode<FileInfo> rootNode = rootNode(dirs);
        Map<String, TreeNode<FileInfo>> nodes = dirs.stream()
                .filter(dir -> !"ROOT".equals(dir.getFileId()))
                .collect(Collectors.toMap(FileInfo::getFileId, TreeNode::new));
        nodes.values().forEach(node -> {
            TreeNode<FileInfo> parent = nodes.getOrDefault(node.getData().getParentId(), rootNode);
            parent.addChild(node);
        });
        return rootNode;
    }

    /**
     * Uses the stored ROOT entry if present, otherwise a synthetic one named "/".
     */
    private TreeNode<FileInfo> rootNode(List<FileInfo> dirs) {
        FileInfo defaultRoot = new FileInfo("ROOT");
        defaultRoot.setType(FileType.DIRECTORY);
        defaultRoot.setFileName("/");
        FileInfo rootDir = dirs.stream()
                .filter(f -> "ROOT".equals(f.getFileId()))
                .findFirst().orElse(defaultRoot);
        return new TreeNode<>(rootDir);
    }

    /**
     * Guesses from the file name extension using the JDK's table, and falls back to
     * application/octet-stream for unknown or missing extensions.
     */
    private String mimeFor(String filename) {
        String guessed = URLConnection.guessContentTypeFromName(filename);
        return guessed != null ? guessed : "application/octet-stream";
    }

    /**
     * The anonymous subclass keeps the same path but answers getFilename with the document's name.
     */
    private FileSystemResource withFileName(FileSystemResource r, String fileName) {
        return new FileSystemResource(r.getPath()) {
                @Override
                public String getFilename() {
                    return fileName;
                }
        };
    }

}
