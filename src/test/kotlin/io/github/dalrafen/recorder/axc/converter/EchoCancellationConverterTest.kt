/*
 * Builds far-end noise and a near-end signal that is its 40 ms-delayed, halved echo, then runs
 * both through EchoCancellationConverter in 10 ms chunks. It checks that the echo RMS drops below
 * a fifth once the canceller has adapted. It then checks that duplicated stereo input gives
 * exactly the mono result in each channel, and that a bad rate and a bad delay are refused.
 */
package io.github.dalrafen.recorder.axc.converter

import io.github.dalrafen.recorder.base.toByteArray
import io.github.dalrafen.recorder.base.toShortArray
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.math.PI
import kotlin.math.sin
import java.util.Random

class EchoCancellationConverterTest {

    private val rate = 16000

    // 以10ms为块，先加远端再处理近端
    private fun cancel(near: ShortArray, far: ShortArray, channels: Int): ShortArray = runBlocking {
        val converter = EchoCancellationConverter()
        converter.init(rate, channels)
        // 160 frames per 10 ms at 16 kHz, multiplied by channels because the samples are
        // interleaved.
        val chunk = 160 * channels
        // The loop steps over far's indices and slices near at the same offsets, so both must have
        // equal length; 6*rate is a multiple of both 160 and 320, so no slice runs past the end.
        val output = (far.indices step chunk).flatMap { offset ->
            converter.addFarEndAudio(far.copyOfRange(offset, offset + chunk).toByteArray(), rate, channels)
            converter.convert(near.copyOfRange(offset, offset + chunk).toByteArray(), rate, channels).toShortArray().toList()
        }.toShortArray()
        converter.release()
        output
    }

    @Test
    fun `echo of the far end is removed from the near end, in each channel alike`() {
        val random = Random(3)
        // 远端：高斯噪声按3Hz调幅；近端：远端延迟40ms、幅度减半
        val far = ShortArray(6 * rate) { i ->
            (random.nextGaussian() * 3000 * (0.5 + 0.5 * sin(2 * PI * 3 * i / rate))).coerceIn(-32768.0, 32767.0).toInt().toShort()
        }
        // 16000 × 40 / 1000 = 640 samples.
        val delay = rate * 40 / 1000
        val near = ShortArray(far.size) { i -> if (i < delay) 0 else (far[i - delay] / 2).toShort() }
        val output = cancel(near, far, 1)
        assertEquals(near.size, output.size)
        val from = 4 * rate
        // From 4 s on, giving the canceller time to adapt, the output RMS must fall below a fifth
        // of the near-end RMS.
        assertTrue(rms(output, from) < rms(near, from) / 5, "${rms(near, from)} -> ${rms(output, from)}")

        // 两个声道都是同一近端：每个声道的结果与单声道相同
        val stereo = { mono: ShortArray -> ShortArray(2 * mono.size) { mono[it / 2] } }
        // The comparison is exact, so each channel must be processed just like the mono run.
        assertArrayEquals(stereo(output), cancel(stereo(near), stereo(far), 2))
    }

    @Test
    fun `invalid sample rate and delay are refused`() {
        val converter = EchoCancellationConverter()
        assertThrows<IllegalArgumentException> { converter.init(32000, 1) }
        assertThrows<IllegalArgumentException> { converter.setSoundCardBufferDelay(-1) }
    }
}
