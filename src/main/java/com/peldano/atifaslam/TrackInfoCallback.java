package com.peldano.atifaslam;

/**
* Receives the track info for an item and shows it in the track info dialog.
*/
final class TrackInfoCallback implements TrackInfoListener {
	final Audio361064 activity;
	final AudioItem item;

	TrackInfoCallback(Audio361064 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	* Handler for displaying the track info we received.
	*/
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
		activity.removeDialog(Audio361064.DIALOG_GETTING_TRACK_INFO);

		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// With no track info, the artist, album and year are emptied, so values from an earlier
		// track are not shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whatever was received.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio361064.DIALOG_TRACK_INFO);
	}

}
