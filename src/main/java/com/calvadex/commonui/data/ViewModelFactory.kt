/*
 * Builds the app's view models for ViewModelProvider by matching the requested class against a
 * fixed list of view model types and constructing the first match. Six of the nine matches get a
 * new repository built from the one Context held by the factory. ScooterViewModel,
 * FirmwareUpgradeViewModel and CableLockViewModel are built with no arguments.
 */
package com.calvadex.commonui.data

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calvadex.commonui.community.viewmodel.CommunityViewModel
import com.calvadex.commonui.friend.viewmodel.FriendViewModel
import com.calvadex.commonui.home.viewmodel.CableLockViewModel
import com.calvadex.commonui.home.viewmodel.DeviceViewModel
import com.calvadex.commonui.home.viewmodel.FirmwareUpgradeViewModel
import com.calvadex.commonui.home.viewmodel.ScooterViewModel
import com.calvadex.commonui.login.viewmodel.LoginViewModel
import com.calvadex.commonui.personal.viewmodel.PersonalViewModel
import com.calvadex.commonutils.data.NavigationMapUpdateRepository
import com.calvadex.commonutils.viewmodel.NavigationMapUpdateViewModel

/**
 * The same context instance is passed to every repository constructor below.
 */
class ViewModelFactory(private val context: Context) : ViewModelProvider.Factory{
    /**
     * The casts are unchecked because the compiler cannot see that each branch's object fits T.
     * Only the isAssignableFrom test at run time shows this.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branches are tested top to bottom. isAssignableFrom is true when modelClass is the
        // listed class or one of its supertypes, so a request for the base ViewModel class itself
        // matches the first branch and gets a LoginViewModel. Every call builds a new instance,
        // and a class that is not listed throws IllegalArgumentException.
        return when {
            modelClass.isAssignableFrom(LoginViewModel::class.java) -> {
                LoginViewModel(LoginRepository(context)) as T
            }

            modelClass.isAssignableFrom(PersonalViewModel::class.java) -> {
                PersonalViewModel(PersonalRepository(context)) as T
            }

            modelClass.isAssignableFrom(DeviceViewModel::class.java) -> {
                DeviceViewModel(DeviceRepository(context)) as T
            }

            modelClass.isAssignableFrom(CommunityViewModel::class.java) -> {
                CommunityViewModel(CommunityRepository(context)) as T
            }
            modelClass.isAssignableFrom(ScooterViewModel::class.java) -> {
                ScooterViewModel() as T
            }
            modelClass.isAssignableFrom(FirmwareUpgradeViewModel::class.java) -> {
                FirmwareUpgradeViewModel() as T
            }
            modelClass.isAssignableFrom(FriendViewModel::class.java) -> {
                FriendViewModel(FriendRepository(context)) as T
            }
            modelClass.isAssignableFrom(NavigationMapUpdateViewModel::class.java) -> {
                NavigationMapUpdateViewModel(NavigationMapUpdateRepository(context)) as T
            }
            modelClass.isAssignableFrom(CableLockViewModel::class.java) -> {
                CableLockViewModel() as T
            }
          else ->
              throw IllegalArgumentException("Unknown ViewModel class")

        }
    }

}
