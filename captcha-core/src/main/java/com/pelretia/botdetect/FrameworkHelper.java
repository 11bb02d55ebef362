package com.pelretia.botdetect;

/**
 * Versions of the web frameworks found on the classpath, read from their package information.
 */
public final class FrameworkHelper {

	private FrameworkHelper() {
	}

	/**
	 * The JSP API version, or "0" when it cannot be found.
	 */
	public static String getJspVersion() {
		return getPackageVersion("javax.servlet.jsp.JspPage");
	}

	/**
	 * The JSF API version, or "0" when it cannot be found.
	 */
	public static String getJsfVersion() {
		return getPackageVersion("javax.faces.context.FacesContext");
	}

	private static String getPackageVersion(String className) {
		try {
			// Class.forName can throw LinkageError as well as ClassNotFoundException, and
			// getPackage may give null; each of these ends as "0".
			Package apiPackage = Class.forName(className).getPackage();
			String version = apiPackage.getSpecificationVersion();
			// The specification version is tried first, and the implementation version only when
			// it is absent.
			if (version == null) {
				version = apiPackage.getImplementationVersion();
			}
			return version != null ? version : "0";
		} catch (Exception | LinkageError ex) {
			return "0";
		}
	}
}
