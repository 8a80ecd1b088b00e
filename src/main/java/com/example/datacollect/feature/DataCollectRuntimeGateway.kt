/*
 * Lets features read collection state and ask the runtime for overlay permission or toasts.
 */
package com.example.datacollect.feature

interface DataCollectRuntimeGateway {
    val isCollecting: Boolean
    val currentUseCase: String
    fun requestOverlayPermission(): Boolean
    fun showToast(message: String)
}
