/*
 * Stand-in for the Play in-app review manager, under the renamed name the code calls (the Play
 * review client can't be had here). a() requests a review flow; b(activity, info) launches it.
 */
package s5;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public interface a_2 {

    Task<com.google.android.play.core.review.b> a();

    Task<Void> b(Activity activity, com.google.android.play.core.review.b info);
}
