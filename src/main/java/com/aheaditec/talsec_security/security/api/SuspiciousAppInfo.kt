package com.aheaditec.talsec_security.security.api

import android.content.pm.PackageInfo

/** An installed app that the scan found suspicious, and why. */
data class SuspiciousAppInfo(val packageInfo: PackageInfo, val reason: String)
