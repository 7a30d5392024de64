// Stand-in for Expo's exceptions: the one that the modules throw.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("React context lost")
}
