package com.peldano.atifaslam;

import android.widget.Toast;

/**
 * Ends a failed track info request: it drops the progress dialog and shows a toast, not the info
 * dialog.
 */
final class TrackInfoErrorTask implements Runnable {
				final Audio361064 activity;

				TrackInfoErrorTask(Audio361064 activity) {
					this.activity = activity;
				}

				@Override
				public final void run() {
					// Remove the dialog, and display a toast
					// explaining that the fetch attempt failed.
					activity.removeDialog(Audio361064.DIALOG_GETTING_TRACK_INFO);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}

			}
