package model;

import java.util.ArrayList;
import java.util.Iterator;

/** A post in a tree of posts: its element (the post, with its author's image, title and time) and its answers. */
public class PostNode {
    private final Element element;
    private final ArrayList<PostNode> children = new ArrayList<PostNode>();

    public PostNode(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public PostNode addChild(PostNode child) {
        children.add(child);
        return child;
    }

    public Iterator<PostNode> childIterator() {
        return children.iterator();
    }
}
