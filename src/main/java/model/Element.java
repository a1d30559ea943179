package model;

/** A user, group, organisation, channel or service as the app stores it. */
public class Element {
}
