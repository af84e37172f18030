package com.mivorio.dev640835.app671516;

/**
 * This forwards expansion results for one item to the activity.
 */
final class Audio197920$16 implements ExpansionTask.ExpansionListener {
    final Audio197920 activity;
    final AudioItem item;

    Audio197920$16(Audio197920 audio197920, AudioItem audioItem) {
        this.activity = audio197920;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ExpansionResult result) {
        this.activity.handleExpansionResult(this.item, result);
    }

    @Override
    public final void onMessage(String message, int messageResource) {
        switch (messageResource) {
            // Messages with resource -3 or -1 are stored as the activity's expansionMessage. All
            // others are ignored.
            case -3: // NB fall through
            case -1: {
                this.activity.expansionMessage = message;
                break;
            }
        }
    }
}
