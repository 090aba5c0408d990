/*
 * Runs under Robolectric and resolves resources by their generated ids, checking the app name
 * string and the labels that the widget layout gives its expense, income and voice buttons.
 */
package com.melvovan.privatefinance

import android.view.LayoutInflater
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourcesLoadWithTheCommittedIds() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertEquals("私财簿", context.getString(R.string.app_name))
        // Inflated with a null parent, so the returned view is the layout root itself and
        // findViewById searches the whole widget tree.
        val widget = LayoutInflater.from(context).inflate(R.layout.finance_widget, null)
        assertEquals("支出", widget.findViewById<Button>(R.id.widget_expense)!!.text.toString())
        assertEquals("收入", widget.findViewById<Button>(R.id.widget_income)!!.text.toString())
        assertEquals("语音", widget.findViewById<Button>(R.id.widget_voice)!!.text.toString())
    }
}
