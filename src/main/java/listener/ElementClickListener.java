package listener;

import model.Element;

/** A tap on an element in a list; the int is the list's position or the caller's request code. */
public interface ElementClickListener {
    void onElementClick(Element element, int position);
}
