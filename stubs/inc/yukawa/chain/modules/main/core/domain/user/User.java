/* Stand-in for the chain main module's User (the real one can't be had). */
package inc.yukawa.chain.modules.main.core.domain.user;

public class User {

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
