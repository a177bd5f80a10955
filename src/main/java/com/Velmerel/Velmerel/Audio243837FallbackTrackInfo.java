package com.Velmerel.Velmerel;

final class Audio243837FallbackTrackInfo implements Runnable {
    final Audio243837 outer;
    final AudioItem item;

    Audio243837FallbackTrackInfo(Audio243837 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        // Opens the same dialog as a successful lookup. Only title and description come from the
        // item; artist, album, year and shoutcast are always blank.
        outer.removeDialog(3);
        Audio243837.access$5100(outer);
        Audio243837.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio243837.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
