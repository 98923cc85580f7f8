package com.peldano.atifaslam;

final class ShowTrackInfoTask implements Runnable {
			final Audio361064 activity;
			final AudioItem item;

			ShowTrackInfoTask(Audio361064 activity, AudioItem item) {
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void run() {
				// As in TrackInfoCallback: the progress dialog is removed, then the info dialog is shown.
				activity.removeDialog(Audio361064.DIALOG_GETTING_TRACK_INFO);
				activity.resetTrackInfoState();
				activity.prepareTrackInfoDialog();
				// Only the item's own title and description are known here
				activity.trackInfoTitle = item.title;
				// Emptied so that values from an earlier track are not shown.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.refreshTrackInfoViews();
				activity.showingTrackInfo = true;
				activity.showDialog(Audio361064.DIALOG_TRACK_INFO);
			}

		}
