package ordering

import android.app.ApplicationExitInfo

// Orders exit records by timestamp, oldest first.
class ExitInfoComparator(val kind: Int) : Comparator<ApplicationExitInfo> {
    override fun compare(a: ApplicationExitInfo, b: ApplicationExitInfo): Int = a.timestamp.compareTo(b.timestamp)
}
