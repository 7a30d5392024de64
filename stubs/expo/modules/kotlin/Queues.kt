// Stand-in for Expo's queues: the host runs all on the main thread.
package expo.modules.kotlin.functions

/**
 * Only MAIN here; Expo also has DEFAULT.
 */
enum class Queues { MAIN }
