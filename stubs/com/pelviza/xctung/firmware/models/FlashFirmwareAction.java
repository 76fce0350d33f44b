/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): what a profile does with the radio firmware. */
package com.pelviza.xctung.firmware.models;

/**
 * Radio firmware action of a configuration profile. The names are the
 * values written in the {@code flash_firmware} element of a profile.
 */
public enum FlashFirmwareAction {
	/** The profile firmware is always flashed. */
	FLASH_ALWAYS,
	/** The profile firmware is flashed only when the module runs another version. */
	FLASH_DIFFERENT,
	/** The firmware is never flashed; only the settings are written. */
	DONT_FLASH
}
