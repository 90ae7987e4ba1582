package com.github.cytavel

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * Sets the screen's toolbar as its action bar, with the title and the back icon, as the screens do.
 */
fun AppCompatActivity.setUpToolbar(title: String): Toolbar {
    val toolbar: Toolbar = findViewById(R.id.toolbar)
    toolbar.title = title
    setSupportActionBar(toolbar)
    supportActionBar?.apply {
        setDisplayHomeAsUpEnabled(true)
        try {
            setHomeAsUpIndicator(R.drawable.back)
        } catch (e: Exception) {
        }
    }
    return toolbar
}
