package compat

import android.content.pm.PackageManager

object PackageFlags {
    // API 33+: no extra package info flags.
    fun defaultFlags(): PackageManager.PackageInfoFlags = PackageManager.PackageInfoFlags.of(0)
}
