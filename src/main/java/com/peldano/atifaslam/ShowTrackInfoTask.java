package com.peldano.atifaslam;

final class ShowTrackInfoTask implements Runnable {
			final Audio361064 activity;
			final AudioItem item;

			ShowTrackInfoTask(Audio361064 activity, AudioItem item) {
				super();
				this.activity = activity;
				this.item = item;
			}

			@Override
			public final void run() {
				// Same sequence as TrackInfoCallback: dialog 3 is removed, then dialog 2 is shown.
				activity.removeDialog(3);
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
				activity.showDialog(2);
			}

		}
