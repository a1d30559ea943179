package model;

import java.util.ArrayList;
import java.util.List;

/** A list of stored elements as ChatFactory.getElements gives it (the contact groups). */
public class ElementList {
    private final List<Element> elements;

    public ElementList(List<Element> elements) {
        this.elements = elements;
    }

    /** Adds the listed elements to out, in the list's order. */
    public void fillList(ArrayList<Element> out) {
        if (out != null)
            out.addAll(elements);
    }
}
