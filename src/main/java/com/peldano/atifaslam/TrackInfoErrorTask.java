package com.peldano.atifaslam;

import android.widget.Toast;

/**
 * Ends a failed track info request: it drops dialog 3 and shows a toast in place of the info
 * dialog.
 */
final class TrackInfoErrorTask implements Runnable {
				final Audio361064 activity;

				TrackInfoErrorTask(Audio361064 activity) {
					super();
					this.activity = activity;
				}

				@Override
				public final void run() {
					// Remove the dialog, and display a toast
					// explaining that the fetch attempt failed.
					activity.removeDialog(3);
					Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}

			}
