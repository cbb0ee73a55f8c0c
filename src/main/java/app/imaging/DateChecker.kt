/*
 * Decides whether a limit has passed, from a fixed expiry date or from whole days since first
 * install; formatting then reparsing drops the time of day, so both compare calendar days.
 */
package app.imaging

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

object DateChecker {


    /**
     * With a date, returns true only from the day after it, and parsing throws on text not in
     * month/day/year form; with an empty string, maxDays 10 gives false at 10 days and true at 11.
     */
    fun isExpired(context: Context, maxDays: Int, expiry_date: String): Boolean {
        if (expiry_date.isNotEmpty()) {
            val fg = "MM/dd/yyyy"
            val expirationDate: Date = SimpleDateFormat(fg).parse(expiry_date)!!
            val currentDate: Date =
                SimpleDateFormat(fg).parse(formatDate(System.currentTimeMillis(), fg))!!
            return currentDate.after(expirationDate)
        } else {
            return daysSinceInstall(context).toInt() > maxDays
        }
    }

    fun daysSinceInstall(context: Context): Long {
        return abs(
            SimpleDateFormat("MM/dd/yyyy").parse(
                formatDate(
                    context.packageManager.getPackageInfo(
                        context.packageName, 0
                    ).firstInstallTime, "MM/dd/yyyy"
                )
            )!!.time - SimpleDateFormat("MM/dd/yyyy").parse(
                formatDate(
                    System.currentTimeMillis(), "MM/dd/yyyy"
                )
            )!!.time
        ) / (1000 * 60 * 60 * 24)
    }

    fun formatDate(dte: Long, style: String?): String? {
        val simpleDate = SimpleDateFormat(style)
        val build = Calendar.getInstance()
        build.timeInMillis = dte
        return simpleDate.format(build.time)
    }

}
