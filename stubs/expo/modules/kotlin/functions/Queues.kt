/* Stand-in for Expo's queues (Expo's module host needs React Native): where an AsyncFunction runs. */
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
