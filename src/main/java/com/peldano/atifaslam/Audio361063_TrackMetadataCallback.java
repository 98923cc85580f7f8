package com.peldano.atifaslam;

final class Audio361063_TrackMetadataCallback implements StreamMetadataTask.PlaylistCallback {
  final Audio361063 outer;
  final AudioItem item;

  Audio361063_TrackMetadataCallback(Audio361063 audio, AudioItem item) {
     this.outer = audio;
     this.item = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats) {
     this.outer.showTrackInfoDialog(this.item, stats);
  }

  @Override
  public final void onError(String url, int code) {
     // Only ERROR_NOT_STATUS and ERROR_UNREACHABLE keep the failing URL in lastBadUrl. Every
     // other code is dropped with no effect.
     if(code == StreamMetadataTask.ERROR_NOT_STATUS || code == StreamMetadataTask.ERROR_UNREACHABLE) {
        this.outer.lastBadUrl = url;
     }

  }
}
