/*
 * Wires each button of the home-screen widget to a PendingIntent that starts MainActivity in a new
 * task with one of the quick-capture actions.
 */
package com.melvovan.privatefinance

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** The home-screen widget: its three buttons open MainActivity with the quick-capture actions. */
class FinanceWidgetProvider : AppWidgetProvider() {
    /**
     * One RemoteViews is built and applied to every widget id, so all placed copies of the widget
     * get the same buttons.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        val views = RemoteViews(context.packageName, R.layout.finance_widget)
        listOf(
            R.id.widget_expense to MainActivity.ACTION_QUICK_EXPENSE,
            R.id.widget_income to MainActivity.ACTION_QUICK_INCOME,
            R.id.widget_voice to MainActivity.ACTION_QUICK_VOICE,
        ).forEachIndexed { index, (button, action) ->
            val intent = Intent(context, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request codes 0, 1 and 2, together with the distinct actions, keep the three
            // PendingIntents apart, so FLAG_UPDATE_CURRENT refreshes each one instead of replacing
            // another.
            views.setOnClickPendingIntent(button, PendingIntent.getActivity(context, index, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }
        manager.updateAppWidget(widgetIds, views)
    }
}
