/*
 * Names the purpose that is passed to Code's needsGeneration and markGenerated.
 */
package com.pelretia.botdetect.internal.core.captchacode;

public enum CodeGenerationPurpose {
	IMAGE_GENERATION, SOUND_GENERATION, OTHER
}
