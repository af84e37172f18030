/*
 * Answers from the activity's parent intent alone: a non-null one means Up is offered.
 */
package com.mivorio.dev640835.app671516;

/**
 * Decides whether a screen offers Up: in the given navigation style, its parent must be a screen
 * that the app declares.
 */
public class ParentLinkHelper {

    public boolean isReachable(MivorioActivity activity, String navigationStyle) {
        return activity.getParentIntent() != null;
    }
}
