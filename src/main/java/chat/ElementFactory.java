package chat;

import model.Element;

/** The stored elements of one kind, looked up by id (model.ChatFactory.getFactory). */
public interface ElementFactory {
    Element getElement(int id);
}
