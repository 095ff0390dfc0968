package io.github.dalrafen.recorder.axc.config

/**
 * AECM配置
 */
data class AecmConfig(
    val cngMode: Short,
    val echoMode: Short
)
