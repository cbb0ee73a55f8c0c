/*
 * Posts reminders that a trial is about to expire or has expired. doWork reads the number of days
 * since install from DateChecker and stays silent through day 28. On day 29 it warns that the
 * trial expires in two days and shows the date; on day 30 it warns that the trial ends today; on
 * any later day it says the trial has expired. doWork returns Result.success in every branch.
 * showNotification builds the message with a tap target and a contact action, creates its channel
 * on Android O and later, and then posts it.
 */
package com.ralbedex.scanner

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.camera.zoom.BarcodeCameraScanner
import app.imaging.DateChecker
import com.ralbedex.demo.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class MyWorker(val context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        Log.d("DOWORK", "doWork: Success function called")
        val difference = DateChecker.daysSinceInstall(context)
        Log.v("DIFFERNCE", difference.toString())

        when {
            // difference is compared after toInt, so a value of 28 or less matches no branch and
            // no notification is posted.
            difference.toInt() > 28 -> {
                when {
                    difference.toInt() == 29 -> {
                        val FORMAT = "MM/dd/yyyy"
                        // Formats the current time with MM/dd/yyyy and parses it back, which drops
                        // the time of day. A call at 15:40 yields midnight of the same day, and
                        // adding 2 days gives the date that is shown.
                        val dateString = DateChecker.formatDate(System.currentTimeMillis(), FORMAT)
                        val sdf = SimpleDateFormat(FORMAT)
                        val date: Date = sdf.parse(dateString)
                        val cal = Calendar.getInstance()
                        cal.time = date
                        cal.add(Calendar.DATE, 2)


                        // The shown date uses dd/MM/yyyy, with day and month in the reverse order
                        // of the parsing pattern.
                        val string = SimpleDateFormat("dd/MM/yyyy").format(Date(cal.timeInMillis))
                        showNotification("Hey your trial period is going to expire in next two days ($string). Please buy a plan to continue for unlimited scan.")
                    }
                    difference.toInt() == 30 -> {
                        showNotification("Hey your trial period is going to expire Today. Please buy a plan to continue for unlimited scan.")
                    }
                    else -> {
                        // Reached for day 31 and every later day, since only days 29 and 30 have
                        // their own branches.
                        showNotification("Hey! You trail period has expired. Please contact info@northwind.example to buy a plan for unlimited scan")

                    }
                }
            }
        }
        return Result.success()
    }

    fun showNotification(message: String) {
        val CHANNEL_ID = "RalbeDex_channel_id"
        val CHANNEL_NAME = "Northwind Channel Name"

        val CHANNEL_DESCRIPTION = "Northwind Channel Description"

        // Tapping the notification starts BarcodeCameraScanner as an activity in a fresh task.
        val intent = Intent(applicationContext, BarcodeCameraScanner::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent: PendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, 0)

        val intent1 = Intent(Intent.ACTION_VIEW)
        intent1.data = Uri.parse("https://northwind.example/")
        // Both PendingIntents use request code 0, but their intents differ in action and target,
        // so Android keeps them separate.
        val pendingIntent1 = PendingIntent.getActivity(applicationContext, 0, intent1, 0)


        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_tile_bg)
            .setContentTitle("Northwind")
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_dialog_info, "contact us", pendingIntent1)

        // Channels exist only from Android O onward. Creating a channel with an existing ID
        // updates its name and description and leaves the rest unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(CHANNEL_ID,CHANNEL_NAME,importance).apply {
                description = CHANNEL_DESCRIPTION
            }
            val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        with(NotificationManagerCompat.from(applicationContext)) {
            // The fixed ID 1 makes each new reminder replace the previous one.
            notify(1, builder.build())
        }
    }

}
