/*
 * Creates the single AppContainer in onCreate. Reading container before that throws, since it is
 * lateinit with a private setter.
 */
package tech.callania.astrasuwayda

import android.app.Application

class AstraSuwaydaApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
