package storage;

import java.net.URLEncoder;
import java.util.Map;

import model.ChatFactory;
import model.Element;

/** The stored records of elements as the app keeps them. */
public class SaveRequests {
    /** A channel's record: its settings as a query string under "EL_CONTENT". */
    public static class ChannelRequest {
        private final Element element;

        private ChannelRequest(Element element) {
            this.element = element;
        }

        public static ChannelRequest create(int id, int type) {
            return new ChannelRequest(ChatFactory.getElement(id, type));
        }

        /** "EL_CONTENT": the element's fields as "name=value&..."; null without the element. */
        public String getParam(String name) {
            if (element == null || !"EL_CONTENT".equals(name))
                return null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> field : element.fields.entrySet()) {
                try {
                    if (sb.length() > 0)
                        sb.append('&');
                    sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
                } catch (Exception e) {
                    return null;
                }
            }
            return sb.toString();
        }
    }
}
