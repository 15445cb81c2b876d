/* Stand-in for the chain library's Change (the real one can't be had): who changed an entry, and when. */
package inc.yukawa.chain.base.core.domain.change;

import java.util.Date;

public class Change {

    private String user;
    private Date date;

    public Change() {
    }

    public Change(String user, Date date) {
        this.user = user;
        this.date = date;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
