package com.peldano.atifaslam;

final class Audio361060_TrackMetadataCallback implements StreamMetadataTask.PlaylistCallback {
  final Audio361060 outer;
  final AudioItem item;

  Audio361060_TrackMetadataCallback(Audio361060 audio, AudioItem item) {
     this.outer = audio;
     this.item = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats) {
     this.outer.showTrackInfo(this.item, stats);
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
