/*
 * Stand-in for the phone's runtime (JSR-211 content handlers), which MicroEmulator's jars lack.
 * Holds the localized names of a handler's actions for one locale.
 */
package javax.microedition.content;

public final class ActionNameMap {
    private final String[] actions;
    private final String[] actionnames;
    private final String locale;

    public ActionNameMap(String[] actions, String[] actionnames, String locale) {
        if (actions == null || actionnames == null || locale == null) {
            throw new NullPointerException();
        }
        if (actions.length == 0 || actions.length != actionnames.length || locale.length() == 0) {
            throw new IllegalArgumentException();
        }
        this.actions = actions;
        this.actionnames = actionnames;
        this.locale = locale;
    }
}
