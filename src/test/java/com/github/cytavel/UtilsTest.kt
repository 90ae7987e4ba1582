/*
 * Checks small helpers against fixed expectations, using the Robolectric App instance as context.
 * The address test compares the helpers with what the JVM's own network interfaces report, so its
 * outcome depends on the machine it runs on.
 */
package com.github.cytavel

import org.robolectric.RuntimeEnvironment
import com.github.cytavel.utils.DeviceStorageApp
import com.github.cytavel.utils.FileUtil
import com.github.cytavel.utils.IPUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun md5AndHexKeepLeadingZeros() {
        // The digest contains the byte 0x01, which must print as "01" for the result to have all
        // 32 lowercase digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", app.encryptionMD5("abc".toByteArray()))
        // bytesToHex writes uppercase: 0x0A, -1 (0xFF) and 0 give "0AFF00", with zero kept as
        // "00".
        assertEquals("0AFF00", app.bytesToHex(byteArrayOf(0x0A, -1, 0)))
    }

    @Test
    fun fileUtilRoundTripsUtf8AndGivesEmptyForMissingFile() {
        val file = File(app.filesDir, "t.conf")
        FileUtil.saveText(file.path, "héllo 你好")
        assertEquals("héllo 你好", FileUtil.openText(file.path))
        // A missing file gives the empty string rather than an exception.
        assertEquals("", FileUtil.openText(File(app.filesDir, "missing").path))
    }

    @Test
    fun deviceStorageScreenSizeAndAddresses() {
        val storage = DeviceStorageApp(app)
        // DeviceStorageApp returns itself as its application context.
        assertSame(storage, storage.applicationContext)
        File(storage.noBackupFilesDir, "x").writeText("1")
        assertEquals("1", File(storage.noBackupFilesDir, "x").readText())
        val size = ScreenSizeUtils.getInstance(app)!!
        assertTrue(size.screenWidth > 0 && size.screenHeight > 0)
        // GetIPV6Address may give null on a machine without a suitable address; only a non-null
        // result is checked, for being IPv6 and not loopback.
        IPUtil().GetIPV6Address("")?.let { assertTrue(it is Inet6Address); assertFalse(it.isLoopbackAddress) }
        val linkLocal = NetworkInterface.getNetworkInterfaces().asSequence().flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { !it.isLoopbackAddress && it.isLinkLocalAddress }
        // getLocalIpAddress is expected to give the first non-loopback link-local address in
        // interface order, or null when there is none.
        assertEquals(linkLocal?.hostAddress, IPUtil().getLocalIpAddress())
    }
}
