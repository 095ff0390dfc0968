package io.github.dalrafen.recorder.axc.converter

import kotlin.math.sqrt

// 测试用：一段采样的均方根
fun rms(samples: ShortArray, from: Int = 0, to: Int = samples.size): Double =
    sqrt((from until to).sumOf { samples[it].toDouble() * samples[it] } / (to - from))
