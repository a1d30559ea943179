package model;

/** A service of the user's as a channel entry (channels mode): its key, title and priority. */
public class WebService {
    public final Element element;

    public WebService(Element element) {
        this.element = element;
    }

    public String getKey() {
        return element.getMinitelId();
    }

    public String getTitle() {
        return element.name == null ? "" : element.name;
    }

    /** The sync's "priority"; 0 without one. */
    public int getPriority() {
        return util.StringUtils.parseIntOr(element.get("priority"), 0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebService && ((WebService) o).element.equals(element);
    }

    @Override
    public int hashCode() {
        return element.hashCode();
    }
}
