/* Stand-in for the chain library's EditResult (the real one can't be had): what an edit operation touched. */
package inc.yukawa.chain.base.core.domain.result;

public class EditResult {

    private final String name;
    private final Class<?> type;
    private final String id;

    public EditResult(String name, Class<?> type, String id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
