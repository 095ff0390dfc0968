/*
 * Generates three seconds of interleaved white noise with a 440 Hz tone in the middle second. The
 * signal goes through NoiseSuppressionConverter in 10 ms chunks with both the fixed-point and the
 * floating-point algorithm, and RMS is compared over a noise-only stretch and over the tone
 * stretch. Further tests cover whole 48 kHz frames, stereo channels that must match separate mono
 * runs bit for bit, argument checks, and pass-through after release.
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
import kotlin.random.Random

class NoiseSuppressionConverterTest {

    // 3秒交错PCM：白噪声(RMS≈500)，第二秒加440Hz正弦
    private fun noisyTone(sampleRate: Int, channels: Int): ShortArray {
        // A fixed seed keeps the signal, and so every RMS threshold, the same from run to run.
        val random = Random(7)
        return ShortArray(3 * sampleRate * channels) { i ->
            val t = i / channels
            val tone = if (t in sampleRate until 2 * sampleRate) 3000 * sin(2 * PI * 440 * t / sampleRate) else 0.0
            ((random.nextDouble() - 0.5) * 1732 + tone).toInt().toShort()
        }
    }

    // 以10ms为块送入convert，返回输入与输出
    private fun suppress(
        useNsx: Boolean, sampleRate: Int, channels: Int, samples: ShortArray = noisyTone(sampleRate, channels)
    ): Pair<ShortArray, ShortArray> = runBlocking {
        val converter = NoiseSuppressionConverter(useNsxAlgorithm = useNsx)
        converter.init(sampleRate, channels)
        val input = samples.toByteArray()
        // Bytes per 10 ms: 16000 Hz mono gives 160 × 2 = 320, and the last slice is cut off at the
        // end of the input.
        val chunk = sampleRate / 100 * channels * 2
        val output = (input.indices step chunk).flatMap { offset ->
            converter.convert(input.copyOfRange(offset, minOf(offset + chunk, input.size)), sampleRate, channels).toList()
        }.toByteArray()
        converter.release()
        input.toShortArray() to output.toShortArray()
    }

    private fun assertNoiseReduced(useNsx: Boolean, sampleRate: Int, channels: Int) {
        val (input, output) = suppress(useNsx, sampleRate, channels)
        assertEquals(input.size, output.size)
        // 最后半秒只有噪声
        val from = input.size * 5 / 6
        assertTrue(rms(output, from) < rms(input, from) / 2, "nsx=$useNsx ${rms(input, from)} -> ${rms(output, from)}")
        // 第二秒的正弦大部分保留
        val tone = input.size / 3
        // size/3 is the one-second mark, so [tone, 2*tone) is the middle second; at least 2/3 of
        // its RMS must survive.
        assertTrue(rms(output, tone, 2 * tone) > rms(input, tone, 2 * tone) * 2 / 3, "nsx=$useNsx tone")
    }

    @Test
    fun `nsx reduces noise at 16 kHz`() = assertNoiseReduced(true, 16000, 1)

    @Test
    fun `ns reduces noise at 16 kHz`() = assertNoiseReduced(false, 16000, 1)

    @Test
    fun `48 kHz frames are processed whole, without stretches of zeros`() {
        for (useNsx in listOf(true, false)) {
            val (input, output) = suppress(useNsx, 48000, 1)
            assertTrue(rms(output, input.size * 5 / 6) < rms(input, input.size * 5 / 6) / 2)
            // 每个480采样帧中160之后的部分都有输出
            for (frame in 0 until output.size / 480) {
                assertTrue(rms(output, frame * 480 + 160, frame * 480 + 480) > 0.0, "nsx=$useNsx frame $frame")
            }
        }
    }

    @Test
    fun `each stereo channel is suppressed as if it were alone`() {
        for (useNsx in listOf(true, false)) {
            val (input, output) = suppress(useNsx, 16000, 2)
            assertEquals(input.size, output.size)
            for (channel in 0..1) {
                // Even indices belong to channel 0 and odd indices to channel 1.
                val inCh = input.filterIndexed { i, _ -> i % 2 == channel }.toShortArray()
                val outCh = output.filterIndexed { i, _ -> i % 2 == channel }.toShortArray()
                // The channel on its own, run through a fresh mono converter, must give exactly
                // that channel's stereo output.
                assertArrayEquals(suppress(useNsx, 16000, 1, inCh).second, outCh, "nsx=$useNsx channel $channel")
            }
        }
    }

    @Test
    fun `invalid arguments and released converter`() = runBlocking {
        val converter = NoiseSuppressionConverter()
        assertThrows<IllegalArgumentException> { converter.init(44100, 1) }
        // Zero channels is refused, just as 44100 Hz is.
        assertThrows<IllegalArgumentException> { converter.init(16000, 0) }
        converter.init(16000, 1)
        // After init, empty input to convert is refused.
        assertThrows<IllegalArgumentException> { runBlocking { converter.convert(ByteArray(0), 16000, 1) } }
        converter.release()
        val input = noisyTone(16000, 1).copyOf(320).toByteArray()
        // After release, convert returns the 640 input bytes unchanged.
        assertArrayEquals(input, converter.convert(input, 16000, 1))
    }
}
