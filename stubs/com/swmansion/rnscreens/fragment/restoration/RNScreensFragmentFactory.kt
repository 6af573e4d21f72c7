/* Stand-in for react-native-screens' fragment factory (it needs React Native): the plain factory. */
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
