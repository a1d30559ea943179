package app.model;

import model.Element;

/** A user among the stored elements: the kind the web page's options mark. */
public class Contact extends Element {
    public Contact(int id, String name) {
        super(USER, id, name);
    }
}
