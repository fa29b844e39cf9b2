/*
 * Defines a suspending hook that gets an AdManager request to change in place, since it returns
 * nothing.
 */
package de.solterel.ads.ad

import com.google.android.gms.ads.admanager.AdManagerAdRequest

/**
 * Hook that can modify an AdManager request before it is dispatched.
 */
public fun interface GamRequestDecorator {
  public suspend fun decorate(request: AdManagerAdRequest)
}
