/*
 * Holds the JSON request that DispatcherServer reads; Gson fills service_name from the request's
 * service_name key.
 */
package jp.co.velralio.advop.dispatcherservice.resource;

public class Request {
    private String service_name;

    public String getServiceName() {
        return service_name;
    }

    public void setServiceName(String serviceName) {
        this.service_name = serviceName;
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + ":service_name=" + service_name + "]";
    }
}
