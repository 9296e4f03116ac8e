/*
 * Supplies ViewModelProvider with a MapViewModel backed by a MapRepository built from the given
 * context, and throws IllegalArgumentException for other classes.
 */
package com.calvadex.map.data

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.calvadex.map.viewmodel.MapViewModel

class ViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes supertypes of MapViewModel, such as ViewModel itself.
        return if (modelClass.isAssignableFrom(MapViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            MapViewModel(MapRepository(context)) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
