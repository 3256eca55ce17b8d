package com.drasalin.castrapp

import org.robolectric.annotation.GraphicsMode

/**
 * README's start command: MainActivityTest with Robolectric's native graphics, so that the screen
 * can be saved as a PNG. Left out of `mvn test` (pom.xml), since the native graphics library is
 * not built for every machine.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreen : MainActivityTest()
