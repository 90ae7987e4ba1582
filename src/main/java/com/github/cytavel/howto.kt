/*
 * Screen that only shows the how-to layout under a toolbar titled with the how_to string.
 */
package com.github.cytavel

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class howto : AppCompatActivity() {
    lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_howto)
        toolbar = setUpToolbar(getString(R.string.how_to))
    }
}
