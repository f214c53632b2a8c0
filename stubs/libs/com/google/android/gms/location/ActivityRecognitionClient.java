// Stand-in for Play services' com.google.android.gms.location.ActivityRecognitionClient: keeps the
// PendingIntents that asked for updates; a run hands it the recognitions with deliver().
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ActivityRecognitionClient {
    // Requests outlive the client, as they do in the Play services process.
    private static final Set<PendingIntent> requests = new LinkedHashSet<>();

    public ActivityRecognitionClient(Context context) {
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent pendingIntent) {
        // The newest of equal PendingIntents is kept.
        requests.remove(pendingIntent);
        requests.add(pendingIntent);
    }

    public static void deliver(Context context, ActivityRecognitionResult result) {
        for (Iterator<PendingIntent> it = requests.iterator(); it.hasNext(); ) {
            try {
                it.next().send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, result));
            } catch (PendingIntent.CanceledException e) {
                it.remove();
            }
        }
    }
}
