package com.mivorio.dev640835.app671516;

final class Audio197924$16 implements TrackInfoTask.TaskListener {
    final Audio197924 activity;
    final AudioItem item;

    Audio197924$16(Audio197924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String error, int code)
    {
        // Only codes -3 and -1 keep the error text on the activity; other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                activity.lastErrorHtml = error;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(TrackResult result)
    {
        Audio197924.access$3000(activity, item, result);
    }
}
