package com.zenretro.service

import android.view.accessibility.AccessibilityNodeInfo
import com.zenretro.model.IgAccount

/** Reads the user's account off Instagram's own-profile screen. */
object ProfileReader {
    const val USERNAME_ID = "com.instagram.android:id/action_bar_title"
    const val FULL_NAME_ID = "com.instagram.android:id/profile_header_full_name"
    /** Only the user's own profile has this button. */
    const val EDIT_PROFILE_ID = "com.instagram.android:id/profile_header_edit_profile_button"

    /** The account on the own-profile screen under [root]; null for any other screen. */
    fun read(root: AccessibilityNodeInfo?): IgAccount? {
        if (root?.find(EDIT_PROFILE_ID) == null) return null
        val username = IgAccount.cleanUsername(root.find(USERNAME_ID)?.text?.toString()) ?: return null
        return IgAccount(username, IgAccount.cleanFullName(root.find(FULL_NAME_ID)?.text?.toString()))
    }

    private fun AccessibilityNodeInfo.find(id: String): AccessibilityNodeInfo? {
        if (viewIdResourceName == id) return this
        for (i in 0 until childCount) getChild(i)?.find(id)?.let { return it }
        return null
    }
}
