package io.github.dalrafen.recorder.axc.config

/**
 * AGC配置
 * @param targetLevelDbfs 目标电平(dBFS)，如 -3 表示低于满幅3dB
 */
data class AgcConfig(
    val targetLevelDbfs: Short,
    val compressionGaindB: Short,
    val limiterEnable: Boolean
)
