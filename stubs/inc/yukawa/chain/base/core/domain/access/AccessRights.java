/* Stand-in for the chain library's AccessRights (the real one can't be had): who may read and write an entry. */
package inc.yukawa.chain.base.core.domain.access;

import java.util.Set;

public class AccessRights {

    private Set<String> readUsers;
    private Set<String> writeUsers;
    private Set<String> readGroups;
    private Set<String> writeGroups;

    public Set<String> getReadUsers() {
        return readUsers;
    }

    public void setReadUsers(Set<String> readUsers) {
        this.readUsers = readUsers;
    }

    public Set<String> getWriteUsers() {
        return writeUsers;
    }

    public void setWriteUsers(Set<String> writeUsers) {
        this.writeUsers = writeUsers;
    }

    public Set<String> getReadGroups() {
        return readGroups;
    }

    public void setReadGroups(Set<String> readGroups) {
        this.readGroups = readGroups;
    }

    public Set<String> getWriteGroups() {
        return writeGroups;
    }

    public void setWriteGroups(Set<String> writeGroups) {
        this.writeGroups = writeGroups;
    }
}
