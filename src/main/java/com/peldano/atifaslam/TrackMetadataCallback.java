package com.peldano.atifaslam;

final class TrackMetadataCallback implements StreamMetadataTask.PlaylistCallback {
	final Audio361064 activity;
	final AudioItem item;

	TrackMetadataCallback(Audio361064 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onStatsLoaded(ListenerStats listenerStats) {
		activity.showTrackInfo(item, listenerStats);
	}

	@Override
	public void onError(String url, int errCode) {
		switch (errCode) {
			// Only codes -3 and -1 keep the failing URL in lastBadUrl. Any other code is ignored.
			case -3:
			case -1:
				activity.lastBadUrl = url;
		}
		return;
	}
}
