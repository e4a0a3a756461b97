package com.melvonix.dhome

import android.os.Looper
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox
import stubs.server.StubServer
import java.lang.reflect.Method

/**
 * Runs every test class. Keeps the JNI class BaseConfig out of the sandboxes (a JNI library binds to
 * one class loader) and the stand-in server too, with the Gson it hands out, so that the one server of the JVM is shared; before
 * each test, and so before the application starts, the server goes back to its seed.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.melvonix.android.dhome.data.BaseConfig")
            .doNotAcquirePackage("stubs.server").doNotAcquirePackage("com.google.gson").build()

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        StubServer.shared().reset()
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** The seed's resident (stubs/server/.../seed.json). */
object Resident {
    const val PHONE = "60123456789"
    const val EMAIL = "resident@example.com"
    const val PASSWORD = "resident123"
    const val PROFILE_UUID = "dddd0000-0000-4000-8000-000000000001"
}

val server: StubServer get() = StubServer.shared()

/** Idles the main looper, where replies arrive, until [done] holds (at most [timeoutMs]). */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
