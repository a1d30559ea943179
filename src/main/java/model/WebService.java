package model;

/** A service as the server's service list (ServiceSync) gives it. */
public class WebService {
    private final int localId;
    private final int serviceId;
    private final String title;
    private final String description;
    private final String startUrl;

    public WebService(int localId, int serviceId, String title, String description, String startUrl) {
        this.localId = localId;
        this.serviceId = serviceId;
        this.title = title;
        this.description = description;
        this.startUrl = startUrl;
    }

    /** The service's id. */
    public int getLocalId() {
        return localId;
    }

    /** The element type of services. */
    public int getServiceId() {
        return serviceId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStartUrl() {
        return startUrl;
    }

    @Override
    public String toString() {
        return String.format("WebService[%d:%d %s %s]", serviceId, localId, title, startUrl);
    }
}
