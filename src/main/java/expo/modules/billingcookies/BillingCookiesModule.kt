/*
 * Reads and writes cookies for one URL in Android's shared WebView cookie store, running each
 * function on the main queue. Clearing overwrites each found cookie with an expired copy and then
 * returns the names still present.
 */
package expo.modules.billingcookies

import android.net.Uri
import android.webkit.CookieManager
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BillingCookiesModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BillingCookies")

    AsyncFunction("set") { url: String, cookies: List<String> ->
      val manager = CookieManager.getInstance()
      manager.setAcceptCookie(true)
      cookies.forEach { manager.setCookie(url, it) }
      // Flush persists the new cookies to storage before the promise resolves.
      manager.flush()
      true
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("names") { url: String ->
      cookieNames(CookieManager.getInstance().getCookie(url))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("clear") { url: String ->
      val manager = CookieManager.getInstance()
      val host = Uri.parse(url).host.orEmpty()
      // Expire each cookie with no domain, the host domain and the dotted host domain
      val domains = listOf("", "; Domain=$host", "; Domain=.$host")

      // For a header "a=1; b=2", this writes three expiring copies each of a and b.
      cookieNames(manager.getCookie(url)).forEach { name ->
        domains.forEach { domain ->
          manager.setCookie(url, "$name=; Max-Age=0; Path=/$domain; Secure")
        }
      }

      manager.flush()
      // Names that are still present after expiry are returned, so the caller can see what
      // remains.
      cookieNames(manager.getCookie(url))
    }.runOnQueue(Queues.MAIN)
  }

  /**
   * Keeps the trimmed text before each cookie's first '=' and drops blanks and repeats. A null
   * header gives an empty list.
   */
  private fun cookieNames(cookieHeader: String?): List<String> = cookieHeader
    ?.split(";")
    ?.mapNotNull { cookie -> cookie.substringBefore("=").trim().takeIf { it.isNotEmpty() } }
    ?.distinct()
    .orEmpty()
}
