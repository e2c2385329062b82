/*
 * Gives a dual cell setting one of three values: AUTO, ON or OFF.
 */
package com.zenvolix.host.features.battery

enum class DualCellSetting { AUTO, ON, OFF }
