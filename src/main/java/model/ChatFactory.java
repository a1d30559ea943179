package model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The app's in-memory store of the signed-in user's elements, filled by the sync. */
public class ChatFactory {
    private static final LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();
    private static Element user;

    /** Replaces everything stored with one sync's result; each under its type (a community, kind 1, under 4). */
    public static synchronized void replaceAll(Element newUser, List<Element> all) {
        elements.clear();
        user = newUser;
        for (Element e : all)
            elements.put(e.getType() + ":" + e.id, e);
    }

    public static synchronized Element getUser() {
        return user;
    }

    /** The stored elements of one kind, in the server's order. */
    public static synchronized List<Element> getAll(int kind) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Element e : elements.values()) {
            if (e.kind == kind)
                list.add(e);
        }
        return list;
    }

    public static synchronized String getStatusLine() {
        return "chat factory: " + elements.size() + " elements";
    }

    /** The stored element of that kind and id, or null. */
    public static synchronized Element find(int type, int id) {
        return elements.get(type + ":" + id);
    }

    public static Element findElement(int type, int id) {
        return find(type, id);
    }

    /** The stored element, else a new (unstored) one with that title. */
    public static synchronized Element create(int type, int id, String title) {
        Element e = elements.get(type + ":" + id);
        return e != null ? e : new Element(type, id, title);
    }

    /** Stores (or replaces) one element. */
    public static synchronized void put(Element e) {
        elements.put(e.getType() + ":" + e.id, e);
    }

    public static synchronized void remove(int type, int id) {
        elements.remove(type + ":" + id);
    }

    /** The elements of one kind looked up by id; null for a kind the store does not hold. */
    public static chat.ElementFactory getFactory(final int kind) {
        if (kind < Element.CHANNEL || kind > Element.SERVICE)
            return null;
        return new chat.ElementFactory() {
            @Override
            public Element getElement(int id) {
                synchronized (ChatFactory.class) {
                    Element e = elements.get(kind + ":" + id);
                    // a user not in the lists may be the signed-in user (the contacts menu's "Мой профиль")
                    return e != null || kind != Element.USER ? e : ChatFactory.getElement(id, Element.USER);
                }
            }
        };
    }

    /** The stored element with this id and type code (Element.getType); the user for type 2 and the user's id. */
    public static synchronized Element getElement(int id, int type) {
        if (user != null && type == 2 && user.id == id)
            return user;
        if (type == -1)
            return elements.get(Element.GROUP + ":" + id); // -1: a contact group
        for (Element e : elements.values())
            if (e.id == id && e.getType() == type)
                return e;
        return null;
    }

    /** The stored element of this type code and id; a new (unstored) empty one when there is none. */
    public static synchronized Element create(int type, int id) {
        Element e = getElement(id, type);
        if (e != null)
            return e;
        return type == Element.NoteRecord.KIND ? new Element.NoteRecord(id, "") : new Element(type, id, "");
    }

    /** The signed-in user's contact groups (kind GROUP) under parentId (their "parent_id"); -1: all of them. */
    public static synchronized ElementList getElements(int parentId) {
        ArrayList<Element> list = new ArrayList<Element>();
        for (Element e : elements.values())
            if (e.kind == Element.GROUP && (parentId == -1 || String.valueOf(parentId).equals(e.get("parent_id"))))
                list.add(e);
        return new ElementList(list);
    }
}
