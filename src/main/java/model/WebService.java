/*
 * Holds one service as a title, description and start URL under an id pair (serviceId, localId),
 * plus the stored element it belongs to. The id-based constructor looks that element up through
 * ChatFactory.find, while the element-based one reads every value from the element itself.
 * Equality, hashCode and getKey all use only the id pair. For example, serviceId 5 and localId 7
 * give the key "5-7" and the hash 5*31+7 = 162.
 */
package model;

/** A service as the server's service list (ServiceSync) gives it. */
public class WebService {
    private final int localId;
    private final int serviceId;
    private final String title;
    private final String description;
    private final String startUrl;
    public final Element element;

    public WebService(int localId, int serviceId, String title, String description, String startUrl) {
        // find is given serviceId first and localId second; getPriority copes with a null element.
        this(ChatFactory.find(serviceId, localId), localId, serviceId, title, description, startUrl);
    }

    /** The service of a synced element. */
    public WebService(Element element) {
        // element must not be null, since its id and type are read at once; its type becomes
        // serviceId and its id becomes localId.
        this(element, element.getId(), element.getType(), element.name, element.get("description"), element.get("start_url"));
    }

    private WebService(Element element, int localId, int serviceId, String title, String description, String startUrl) {
        this.element = element;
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

    public String getKey() {
        return serviceId + "-" + localId;
    }

    /** The sync's "priority"; 0 without one. */
    public int getPriority() {
        // A missing or unparsable "priority" falls back to the default 0 passed to parseIntOr.
        return element == null ? 0 : util.StringUtils.parseIntOr(element.get("priority"), 0);
    }

    @Override
    public boolean equals(Object o) {
        // Title, description, URL and element are ignored, so two instances with the same pair are
        // equal and agree with hashCode.
        return o instanceof WebService && ((WebService) o).localId == localId && ((WebService) o).serviceId == serviceId;
    }

    @Override
    public int hashCode() {
        return serviceId * 31 + localId;
    }
}
