/*
 * Stand-in for the chain library's AccessRightsFilter (the real one can't be had): an entry passes when any set part
 * matches its AccessRights; the no-argument form restricts nothing.
 */
package inc.yukawa.chain.base.core.domain.access;

import java.util.Set;

public class AccessRightsFilter extends AccessRights {

    public AccessRightsFilter() {
    }

    public AccessRightsFilter(Set<String> readUsers, Set<String> writeUsers, Set<String> readGroups, Set<String> writeGroups) {
        setReadUsers(readUsers);
        setWriteUsers(writeUsers);
        setReadGroups(readGroups);
        setWriteGroups(writeGroups);
    }

    @Override
    public String toString() {
        return "AccessRightsFilter{readUsers=" + getReadUsers() + ", writeUsers=" + getWriteUsers()
                + ", readGroups=" + getReadGroups() + ", writeGroups=" + getWriteGroups() + "}";
    }
}
