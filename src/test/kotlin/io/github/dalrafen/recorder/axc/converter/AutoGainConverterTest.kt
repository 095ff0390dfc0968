/*
 * Drives AutoGainConverter over a synthetic quiet voiced signal in 10 ms frames. It checks that
 * the output is louder, that the suggested microphone level rises, and that the virtual-microphone
 * path keeps both length and gain even when the final frame is short. A second test covers the
 * accepted sample rates and the argument checks.
 */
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

class AutoGainConverterTest {

    private val rate = 16000

    // 安静的浊音：150Hz的1..11次谐波(幅度1/k)，以2Hz开关，×300，RMS≈187
    private fun quietVoice(samples: Int) = ShortArray(samples) { i ->
        val on = (i * 4 / rate) % 2 == 0
        // i*4/rate steps every 4000 samples at 16 kHz, giving 250 ms on and 250 ms off; at i =
        // 4000 it gives 1, which is odd, so the signal is silent there.
        if (!on) 0 else (300 * (1..11).sumOf { k -> sin(2 * PI * 150 * k * i / rate) / k }).toInt().toShort()
    }

    @Test
    fun `quiet speech is made louder, also through the virtual mic`() = runBlocking {
        val converter = AutoGainConverter()
        converter.init(rate, 1)
        val input = quietVoice(4 * rate)
        // 160 samples is 10 ms at 16 kHz, and 4*rate = 64000 divides evenly by it, so every slice
        // is full.
        val output = (input.indices step 160).flatMap { offset ->
            converter.convert(input.copyOfRange(offset, offset + 160).toByteArray(), rate, 1).toShortArray().toList()
        }.toShortArray()
        assertEquals(input.size, output.size)
        // RMS is measured only over the final second, starting at 3*rate, so the gain has had
        // three seconds to rise; the output must exceed 1.4 times the input RMS.
        assertTrue(rms(output, 3 * rate) > 1.4 * rms(input, 3 * rate), "${rms(input, 3 * rate)} -> ${rms(output, 3 * rate)}")
        // 安静的语音：AGC给出的麦克风级别高于当前级别
        assertTrue(converter.getLastOutputMicrophoneLevel() > converter.getCurrentMicrophoneLevel())

        // 最后一帧比160个采样短：补零处理，长度不变
        val level = converter.getCurrentMicrophoneLevel()
        // 16050 samples make 100 full frames plus a 50-sample tail.
        val mic = quietVoice(rate + 50)
        val virtual = converter.processWithVirtualMic(mic.toByteArray(), rate, 1, level, level).toShortArray()
        assertEquals(mic.size, virtual.size)
        assertTrue(rms(virtual, 0, rate) > 1.4 * rms(mic, 0, rate), "${rms(mic, 0, rate)} -> ${rms(virtual, 0, rate)}")
        // This covers only the 50-sample tail; at i = 16000 the on test gives 4 % 2 = 0, so the
        // tail carries signal and must be amplified too.
        assertTrue(rms(virtual, rate, mic.size) > 1.4 * rms(mic, rate, mic.size))
        converter.release()
    }

    @Test
    fun `default config initialises at every rate, invalid arguments are refused`() {
        val converter = AutoGainConverter()
        // One converter is reused, and init accepts each of these rates; 44100 Hz is refused, and
        // so is microphone level 256.
        for (sampleRate in listOf(8000, 16000, 32000, 48000)) converter.init(sampleRate, 1)
        assertThrows<IllegalArgumentException> { converter.init(44100, 1) }
        assertThrows<IllegalArgumentException> { converter.setMicrophoneLevel(256) }
    }
}
