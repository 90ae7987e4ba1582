/*
 * Base fragment for screens with their own R.id.toolbar: after view creation it binds the toolbar
 * and makes its menu icon open the host's drawer, and onBackPressed returns false unless
 * overridden.
 */
package com.github.cytavel

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_menu)
        // The cast fails unless the hosting activity is MainActivity.
        toolbar.setNavigationOnClickListener {
            (activity as MainActivity).drawer.openDrawer(GravityCompat.START)
        }
    }

    open fun onBackPressed(): Boolean {
        return false
    }

}
