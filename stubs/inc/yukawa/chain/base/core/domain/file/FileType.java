/* Stand-in for the chain library's FileType (the real one can't be had). */
package inc.yukawa.chain.base.core.domain.file;

public enum FileType {
    FILE,
    DIRECTORY
}
