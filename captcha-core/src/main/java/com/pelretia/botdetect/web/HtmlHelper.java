package com.pelretia.botdetect.web;

/**
 * Markup snippets the captcha controls write.
 */
public final class HtmlHelper {

	private HtmlHelper() {
	}

	/**
	 * The url is written as it is, so the "&amp;" separators from the URL generators stay intact.
	 */
	public static String scriptInclude(String url) {
		return "<script src=\"" + url + "\" type=\"text/javascript\"></script>";
	}

	public static String stylesheetInclude(String url) {
		return "<link type=\"text/css\" rel=\"stylesheet\" href=\"" + url + "\" />";
	}

	/**
	 * A hidden input whose id equals its name, so that the client script can find it.
	 */
	public static String hiddenField(String name, String value) {
		// The name is written twice, once as name and once as id.
		return "<input type=\"hidden\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + value + "\" />";
	}
}
