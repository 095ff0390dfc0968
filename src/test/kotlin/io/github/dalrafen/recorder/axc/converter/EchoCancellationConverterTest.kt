package io.github.dalrafen.recorder.axc.converter

import io.github.dalrafen.recorder.base.toByteArray
import io.github.dalrafen.recorder.base.toShortArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.math.PI
import kotlin.math.sin
import java.util.Random

class EchoCancellationConverterTest {

    @Test
    fun `echo of the far end is removed from the near end`() = runBlocking {
        val rate = 16000
        val random = Random(3)
        // 远端：高斯噪声按3Hz调幅；近端：远端延迟40ms、幅度减半
        val far = ShortArray(6 * rate) { i ->
            (random.nextGaussian() * 3000 * (0.5 + 0.5 * sin(2 * PI * 3 * i / rate))).coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        val delay = rate * 40 / 1000
        val near = ShortArray(far.size) { i -> if (i < delay) 0 else (far[i - delay] / 2).toShort() }

        val converter = EchoCancellationConverter()
        converter.init(rate, 1)
        val output = (far.indices step 160).flatMap { offset ->
            converter.addFarEndAudio(far.copyOfRange(offset, offset + 160).toByteArray(), rate)
            converter.convert(near.copyOfRange(offset, offset + 160).toByteArray(), rate, 1).toShortArray().toList()
        }.toShortArray()
        converter.release()

        assertEquals(near.size, output.size)
        val from = 4 * rate
        assertTrue(rms(output, from) < rms(near, from) / 5, "${rms(near, from)} -> ${rms(output, from)}")
    }

    @Test
    fun `invalid sample rate and delay are refused`() {
        val converter = EchoCancellationConverter()
        assertThrows<IllegalArgumentException> { converter.init(32000, 1) }
        assertThrows<IllegalArgumentException> { converter.setSoundCardBufferDelay(-1) }
    }
}
