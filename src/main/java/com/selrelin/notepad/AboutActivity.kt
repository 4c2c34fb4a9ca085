/*
 * Builds the about screen: a back button, the installed version name, two collapsible text
 * sections and a button that opens an external subscription page. All wiring happens once in
 * onCreate. The click listeners capture the views looked up there and only flip their visibility,
 * so no state is kept beyond the views themselves.
 */
package com.selrelin.notepad

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<Button>(R.id.btnBack).setOnClickListener {
            finish()
        }

        // Installed version name, falling back to the bundled string
        val versionName = try {
            // getPackageInfo can throw NameNotFoundException and versionName may be null; both
            // cases fall back to the app_version string.
            packageManager.getPackageInfo(packageName, 0).versionName ?: getString(R.string.app_version)
        } catch (e: Exception) {
            getString(R.string.app_version)
        }
        // about_version_label is formatted with versionName as its single argument.
        findViewById<TextView>(R.id.tvVersion).text = getString(R.string.about_version_label, versionName)

        // Functionality section toggle
        val tvFunc = findViewById<TextView>(R.id.tvFunctionality)
        findViewById<Button>(R.id.btnFunctionality).setOnClickListener {
            // Toggles between VISIBLE and GONE, and GONE also removes the text from layout. Any
            // other starting state, such as INVISIBLE, counts as hidden and becomes VISIBLE on the
            // first tap.
            tvFunc.visibility = if (tvFunc.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // What's new section toggle
        val tvWhatsNew = findViewById<TextView>(R.id.tvWhatsNew)
        // The notes are joined in the order listed, one per line, with no newline after the last
        // one.
        tvWhatsNew.text = getString(R.string.whats_new_1_22) + "\n" +
                                  getString(R.string.whats_new_1_21) + "\n" +
                                  getString(R.string.whats_new_1_20) + "\n" +
                                  getString(R.string.whats_new_1_19) + "\n" +
                                  getString(R.string.whats_new_1_18) + "\n" +
                                  getString(R.string.whats_new_1_17) + "\n" +
                                  getString(R.string.whats_new_1_16) + "\n" +
                                  getString(R.string.whats_new_1_15) + "\n" +
                                  getString(R.string.whats_new_1_14) + "\n" +
                                  getString(R.string.whats_new_1_13) + "\n" +
                                  getString(R.string.whats_new_1_12) + "\n" +
                                  getString(R.string.whats_new_1_11) + "\n" +
                                  getString(R.string.whats_new_1_10) + "\n" +
                                  getString(R.string.whats_new_1_9) + "\n" +
                                  getString(R.string.whats_new_1_8) + "\n" +
                                  getString(R.string.whats_new_1_7) + "\n" +
                                  getString(R.string.whats_new_1_6) + "\n" +
                                  getString(R.string.whats_new_1_5) + "\n" +
                                  getString(R.string.whats_new_1_4) + "\n" +
                                  getString(R.string.whats_new_1_3) + "\n" +
                                  getString(R.string.whats_new_1_2)

        findViewById<Button>(R.id.btnWhatsNew).setOnClickListener {
            tvWhatsNew.visibility = if (tvWhatsNew.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Open the subscription link
        findViewById<Button>(R.id.btnSubscribe).setOnClickListener {
            // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for
            // the URI. Catching it shows a short toast instead of crashing the screen.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://channel.example/subscribe")))
            } catch (e: Exception) {
                Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
