/*
 * Holds the reply that DispatcherServer writes back to the client as JSON: a result code and a
 * port.
 */
package jp.co.velralio.advop.dispatcherservice.resource;

public class Response {
    /**
     * OK means the service was started; FAIL_ILLEGAL_REQUEST covers an unparsable request or one
     * naming no service; FAIL_NON_SERVICE is the default when no receiver of the start request
     * changes it.
     */
    public static final int OK = 0;
    public static final int FAIL_ILLEGAL_REQUEST = 1;
    public static final int FAIL_NON_SERVICE = 2;
    private Integer result;
    private Integer port;

    public Response() {
    }

    public Response(int result, int port) {
        this.result = result;
        this.port = port;
    }

    public Integer getResult() {
        return result;
    }

    public Integer getPort() {
        return port;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + ":result=" + result + "port=" + port + "]";
    }
}
