/*
 * Checks for, and asks for, the draw-over-other-apps permission that overlay windows need.
 */
package com.example.datacollect.feature.overlay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object OverlayPermissionHelper {

    fun hasOverlayPermission(activity: Activity): Boolean {
        return Settings.canDrawOverlays(activity)
    }

    fun requestOverlayPermission(activity: Activity): Boolean {
        if (hasOverlayPermission(activity)) {
            return true
        }
        // Opens this package's system settings page. The grant happens later, so false is returned
        // and callers must check again afterwards.
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
        )
        return false
    }
}
