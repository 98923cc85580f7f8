package com.peldano.atifaslam;

import android.widget.Toast;

final class Audio361060_TrackInfoErrorTask implements Runnable {
  final Audio361060 outer;

  Audio361060_TrackInfoErrorTask(Audio361060 audio) {
     this.outer = audio;
  }

  @Override
  public final void run() {
     // Closes dialog 3, then shows the failure toast with the long duration.
     this.outer.removeDialog(3);
     Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
