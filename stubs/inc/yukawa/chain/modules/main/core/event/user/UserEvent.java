/* Stand-in for the chain main module's UserEvent (the real one can't be had): what happened to a user, e.g. "user:create". */
package inc.yukawa.chain.modules.main.core.event.user;

import inc.yukawa.chain.modules.main.core.domain.user.User;

public class UserEvent {

    private String name;
    private User payload;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public User getPayload() {
        return payload;
    }

    public void setPayload(User payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "UserEvent{name=" + name + ", user=" + (payload != null ? payload.getUsername() : null) + "}";
    }
}
