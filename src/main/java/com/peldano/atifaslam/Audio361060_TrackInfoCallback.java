/*
 * Fills the activity's track-info fields when track info arrives, taking title and description
 * from the item and artist, album and year from the info, then refreshes the views, marks track
 * info as showing and replaces dialog 3 with dialog 2.
 */
package com.peldano.atifaslam;

final class Audio361060_TrackInfoCallback implements TrackInfoListener {
  final Audio361060 outer;
  final AudioItem item;

  Audio361060_TrackInfoCallback(Audio361060 audio, AudioItem item) {
     this.outer = audio;
     this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
     this.outer.removeDialog(3);
     this.outer.clearTrackInfo();
     this.outer.trackInfoTitle = this.item.title;
     // A null info still shows the dialog, with artist, album and year left empty.
     if(info != null) {
        this.outer.trackInfoArtist = info.artist;
        this.outer.trackInfoAlbum = info.album;
        this.outer.trackInfoYear = info.year;
     } else {
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
     }

     this.outer.trackInfoShoutcast = "";
     this.outer.trackInfoDescription = this.item.description;
     this.outer.updateTrackInfoViews();
     this.outer.showingTrackInfo = true;
     this.outer.updateListenerStats();
     this.outer.showDialog(2);
  }
}
