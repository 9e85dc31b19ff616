package work.mysteady.app.widget

import android.os.Build
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy

/**
 * Marks the request as expedited on Android 12+, falling back to regular work
 * when the expedited quota is exhausted.
 */
fun OneTimeWorkRequest.Builder.expeditedFromS(): OneTimeWorkRequest.Builder {
    // Below Android 12 the builder is returned unchanged and the work runs as regular work.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    }
    return this
}
