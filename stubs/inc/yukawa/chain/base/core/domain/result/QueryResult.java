/* Stand-in for the chain library's QueryResult (the real one can't be had): the items a query found. */
package inc.yukawa.chain.base.core.domain.result;

import java.util.List;

public class QueryResult<T> {

    private final String name;
    private final Class<T> type;
    private final List<T> items;

    public QueryResult(String name, Class<T> type, List<T> items) {
        this.name = name;
        this.type = type;
        this.items = items;
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public List<T> getItems() {
        return items;
    }
}
