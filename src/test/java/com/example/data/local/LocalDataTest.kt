/*
 * Checks the Room layer directly: payment method changes made through the repository reach its
 * Flow in order, and user preferences are replaced by key. Each test opens the singleton database,
 * and tearDown closes it and deletes its file, so the next test starts empty.
 */
package com.example.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.closeAppDatabase
import com.example.data.repository.PaymentMethodRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDataTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = TasaYaDatabase.getDatabase(context)

    @After
    fun tearDown() = closeAppDatabase(context)

    @Test
    fun paymentMethodsInsertUpdateDeleteReachTheFlow() = runBlocking {
        val repo = PaymentMethodRepository(db.paymentMethodDao())
        // An unlimited channel buffers every emission, so the collector never suspends while the
        // test is busy writing.
        val seen = Channel<List<PaymentMethodEntity>>(Channel.UNLIMITED)
        // Collecting on IO keeps the endless collect off the runBlocking thread, which the test
        // itself needs.
        val collector = launch(Dispatchers.IO) { repo.getAllPaymentMethods().collect { seen.send(it) } }
        // The timeout turns a missing emission into a failure instead of a hang.
        suspend fun next() = withTimeout(10_000) { seen.receive() }
        assertEquals(emptyList<PaymentMethodEntity>(), next())

        val method = PaymentMethodEntity(title = "Pago Móvil Banesco", type = "PAGO_MOVIL", bankCode = "0134", phoneNumber = "0412-1234567")
        val id = repo.insertPaymentMethod(method)
        // The id returned by the insert is the row's key, so the emitted entity equals the
        // original with that id.
        assertEquals(listOf(method.copy(id = id)), next())
        repo.updatePaymentMethod(method.copy(id = id, title = "Banesco Personal"))
        assertEquals(listOf(method.copy(id = id, title = "Banesco Personal")), next())
        repo.deletePaymentMethod(method.copy(id = id))
        assertEquals(emptyList<PaymentMethodEntity>(), next())
        // Without the cancel, runBlocking would wait forever for the collecting child to end.
        collector.cancel()
    }

    @Test
    fun preferencesReadBackAndReplaceByKey() = runBlocking {
        val dao = db.userPreferenceDao()
        assertNull(dao.getPreferenceDirect("theme_mode"))
        dao.setPreference(UserPreferenceEntity("theme_mode", "DARK"))
        // The second write with the same key replaces the first instead of adding a row.
        dao.setPreference(UserPreferenceEntity("theme_mode", "LIGHT"))
        assertEquals("LIGHT", dao.getPreferenceDirect("theme_mode"))
        assertEquals("LIGHT", dao.getPreference("theme_mode").first())
    }
}
