/* Stand-in for the chain library's ResultDetail (the real one can't be had): the body of an error answer. */
package inc.yukawa.chain.base.core.domain.result;

public class ResultDetail {

    private final String message;
    private final String status;
    private final Class<?> type;

    private ResultDetail(String message, String status, Class<?> type) {
        this.message = message;
        this.status = status;
        this.type = type;
    }

    public static ResultDetail error(String message, String status, Class<?> type) {
        return new ResultDetail(message, status, type);
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public Class<?> getType() {
        return type;
    }
}
