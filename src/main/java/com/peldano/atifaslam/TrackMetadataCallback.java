package com.peldano.atifaslam;

final class TrackMetadataCallback implements StreamMetadataTask.PlaylistCallback {
	final Audio361064 activity;
	final AudioItem item;

	TrackMetadataCallback(Audio361064 activity, AudioItem item) {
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
			// Only these two codes keep the failing URL in lastBadUrl. Any other code is ignored.
			case StreamMetadataTask.ERROR_NOT_STATUS:
			case StreamMetadataTask.ERROR_UNREACHABLE:
				activity.lastBadUrl = url;
		}
		return;
	}
}
