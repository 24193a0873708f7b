/*
 * Listener with final references to the radio and one item, set by the constructor at the end of
 * the class. onResolved forwards the metadata with that item, and onError may record the message.
 */
package com.BelbeLor.PandaRadioApp;

     /**
      * Callback for resolving one item. A success passes the metadata on to the radio together
      * with that item.
      */
     final class Radio240222_StatsListener implements MetadataFetchTask.ResolveListener {
        final Radio240222 radio;
        final AudioItem item;

        @Override
        public final void onResolved(StreamStats trackMetadata) {
            radio.showTrackInfo(item, trackMetadata);
        }

        @Override
        public final void onError(String s, int i) {
            // Only codes -1 and -3 keep the message in lastBadHtml. All other codes are ignored.
            switch (i) {
            default:
                break;

            case -3: 
            case -1: 
                // Overwrites any earlier value, so only the message from the last -1 or -3 error
                // remains.
                radio.lastBadHtml = s;
                break;
            }
        }

         Radio240222_StatsListener(Radio240222 Radio_240222, AudioItem audioitem) {
            radio = Radio_240222;
            item = audioitem;
        }
    }
