package com.BelbeLor.PandaRadioApp;

final class Radio240223$15 implements MetadataFetchTask.ResolveListener {
    final Radio240223 this$0;
    final AudioItem val$item;

    Radio240223$15(Radio240223 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(StreamStats stats) {
        this.this$0.showTrackInfo(this.val$item, stats);
    }

    @Override
    public final void onError(String mimeType, int length) {
        // Only lengths -3 and -1 record the string in lastBadHtml. Every other value, including 0
        // and positive lengths, is ignored.
        switch (length) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = mimeType;
                return;
            default:
                return;
        }
    }
}
