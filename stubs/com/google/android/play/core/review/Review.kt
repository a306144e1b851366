// Stand-in for Play Core's in-app review, which no registry here serves. There is no store here:
// a review request fails unless a test's own call sets storeAvailable.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.Task

class ReviewInfo internal constructor()

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> =
        if (storeAvailable) Task(true, ReviewInfo()) else Task(false, null)

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        // Counts the launch for tests. No review is shown.
        launchedFlows++
        return Task(true, null)
    }

    companion object {
        var storeAvailable = false
        var launchedFlows = 0
    }
}

object ReviewManagerFactory {
    fun create(context: Context) = ReviewManager()
}
