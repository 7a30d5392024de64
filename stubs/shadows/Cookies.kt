// Stand-in for the WebView's cookie store over the JDK's, as Robolectric's ignores Max-Age and Domain.
package shadows

import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import org.robolectric.annotation.*
import java.net.*

@Implements(CookieManager::class)
class ShadowJdkCookieManager {
  companion object {
    private val store by lazy(::JdkCookieManager)
    @JvmStatic @Implementation fun getInstance(): CookieManager = store
  }
}

class JdkCookieManager : RoboCookieManager() {
  /**
   * Cookies live in memory only, while the WebView's store persists across launches.
   */
  private val jdk = java.net.CookieManager(null, CookiePolicy.ACCEPT_ALL)

  // As in the WebView, a cookie with no Path belongs to "/".
  override fun setCookie(url: String, value: String) = jdk.put(URI(url),
    mapOf("Set-Cookie" to listOf(if (Regex("(?i);\\s*path=").containsMatchIn(value)) value else "$value; Path=/")))

  override fun getCookie(url: String) = jdk.get(URI(url), emptyMap())["Cookie"]?.joinToString("; ")?.ifEmpty { null }
}
