/*
 * Three framework kinds: JSP, JSF, and UNKNOWN for anything that is neither.
 */
package com.pelretia.botdetect;

public enum FrameworkType {
	JSP, JSF, UNKNOWN
}
