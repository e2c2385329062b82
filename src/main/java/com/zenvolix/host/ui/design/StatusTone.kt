/*
 * Names five status tones; the enum carries no colours or other data of its own.
 */
package com.zenvolix.host.ui.design

enum class StatusTone { SUCCESS, WARNING, ERROR, ACCENT, NEUTRAL }
