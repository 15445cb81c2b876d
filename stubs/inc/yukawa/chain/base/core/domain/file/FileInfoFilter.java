/* Stand-in for the chain library's FileInfoFilter (the real one can't be had): what a FileInfo query matches on. */
package inc.yukawa.chain.base.core.domain.file;

import inc.yukawa.chain.base.core.domain.access.AccessRightsFilter;

/**
 * Holds query criteria in mutable fields that start null and are set without checks; the
 * one-argument constructor sets only fileId.
 */
public class FileInfoFilter {

    private String fileId;
    private String fileName;
    private String parentId;
    private FileType type;
    private Integer version;
    private AccessRightsFilter accessFilter;

    public FileInfoFilter() {
    }

    public FileInfoFilter(String fileId) {
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType type) {
        this.type = type;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public AccessRightsFilter getAccessFilter() {
        return accessFilter;
    }

    public void setAccessFilter(AccessRightsFilter accessFilter) {
        this.accessFilter = accessFilter;
    }

    @Override
    public String toString() {
        return "FileInfoFilter{fileId=" + fileId + ", fileName=" + fileName + ", parentId=" + parentId + ", type=" + type
                + ", version=" + version + ", accessFilter=" + accessFilter + "}";
    }
}
