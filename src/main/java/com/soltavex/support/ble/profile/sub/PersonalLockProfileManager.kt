package com.soltavex.support.ble.profile.sub

import com.soltavex.support.ble.profile.ProfileManager

/**
 * GATT layout of the PersonalLock device family; it uses the serial service of [ProfileManager].
 */
class PersonalLockProfileManager : ProfileManager()
