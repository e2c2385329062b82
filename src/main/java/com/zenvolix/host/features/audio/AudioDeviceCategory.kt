/*
 * Splits audio devices into input and output directions.
 */
package com.zenvolix.host.features.audio

enum class AudioDeviceCategory { INPUT, OUTPUT }
