/*
 * Holds an array of names alongside an array of runnable actions, unvalidated.
 */
package app.bridge;

public final class ActionList {
    public final String[] names;
    public final Runnable[] actions;

    public ActionList(String[] names, Runnable[] actions) {
        this.names = names;
        this.actions = actions;
    }
}
