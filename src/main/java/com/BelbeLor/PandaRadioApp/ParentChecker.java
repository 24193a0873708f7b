/*
 * Checks by loading classes whether any of a screen's listed parent classes exists.
 */
package com.BelbeLor.PandaRadioApp;

/**
 * Tells whether a screen's parent screens exist in the app, so that it can offer to go up.
 */
public class ParentChecker {

    /**
     * Whether one of the screen's parent classes is in the app. The style names the way the
     * screen goes up; each style needs a parent that exists.
     */
    public boolean isReachable(AndromoActivity activity, String style) {
        for (String className : activity.getParentClassNamesArray()) {
            try {
                // The first name that loads ends the search; an empty list gives false.
                Class.forName(className);
                return true;
            } catch (ClassNotFoundException e) {
                // Not in the app: try the next one.
            }
        }
        return false;
    }
}
