/*
 * Fills the activity's track-info fields from the item alone, setting title and description and
 * leaving artist, album, year and shoutcast empty, then refreshes the views, marks track info as
 * showing and replaces dialog 3 with dialog 2.
 */
package com.peldano.atifaslam;

final class Audio361060_ShowTrackInfoTask implements Runnable {
  final Audio361060 outer;
  final AudioItem item;

  Audio361060_ShowTrackInfoTask(Audio361060 audio, AudioItem item) {
     this.outer = audio;
     this.item = item;
  }

  @Override
  public final void run() {
     this.outer.removeDialog(3);
     this.outer.clearTrackInfo();
     this.outer.updateListenerStats();
     this.outer.trackInfoTitle = this.item.title;
     this.outer.trackInfoArtist = "";
     this.outer.trackInfoAlbum = "";
     this.outer.trackInfoYear = "";
     this.outer.trackInfoShoutcast = "";
     this.outer.trackInfoDescription = this.item.description;
     this.outer.updateTrackInfoViews();
     this.outer.showingTrackInfo = true;
     this.outer.showDialog(2);
  }
}
