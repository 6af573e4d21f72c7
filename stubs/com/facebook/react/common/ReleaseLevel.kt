/* Stand-in for React Native's release levels (React Native cannot run on a JVM). */
package com.facebook.react.common

enum class ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
