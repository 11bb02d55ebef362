package com.pelretia.botdetect.web;

/**
 * The values of the "get" parameter the simple captcha servlet answers.
 */
public enum SimpleCaptchaHttpCommand {
	GET_IMAGE("image"),
	GET_BASE64_IMAGE_STRING("base64-image-string"),
	GET_SOUND("sound"),
	GET_HTML("html"),
	GET_VALIDATION_RESULT("validation-result"),
	GET_SOUND_ICON("sound-icon"),
	GET_SMALL_SOUND_ICON("sound-small-icon"),
	GET_DISABLED_SOUND_ICON("sound-disabled-icon"),
	/**
	 * "small" comes before "disabled", as the URL generators build it when "-small" is added
	 * first.
	 */
	GET_SMALL_DISABLED_SOUND_ICON("sound-small-disabled-icon"),
	GET_RELOAD_ICON("reload-icon"),
	GET_SMALL_RELOAD_ICON("reload-small-icon"),
	GET_DISABLED_RELOAD_ICON("reload-disabled-icon"),
	GET_SMALL_DISABLED_RELOAD_ICON("reload-small-disabled-icon"),
	GET_SCRIPT_INCLUDE("script-include"),
	GET_LAYOUT_STYLE_SHEET("layout-stylesheet"),
	GET_P("p"),
	/**
	 * Its value is null, so a lookup never matches it. It stands for every unrecognized value.
	 */
	UNKNOWN(null);

	private final String value;

	SimpleCaptchaHttpCommand(String value) {
		this.value = value;
	}

	/**
	 * The "get" parameter value of this command.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The command of a "get" parameter value; UNKNOWN for null or any other value.
	 */
	public static SimpleCaptchaHttpCommand getCaptchaCommand(String value) {
		// The match is exact and case-sensitive. Values must stay distinct, else the first
		// declared wins.
		for (SimpleCaptchaHttpCommand command : values()) {
			if (command.value != null && command.value.equals(value)) {
				return command;
			}
		}
		return UNKNOWN;
	}
}
