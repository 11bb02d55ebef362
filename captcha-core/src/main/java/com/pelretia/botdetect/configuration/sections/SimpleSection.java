package com.pelretia.botdetect.configuration.sections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A part of the configuration file, read as the trimmed texts of leaf elements by element name.
 * A getter for a missing element gives null; a number getter throws NumberFormatException instead,
 * so callers keep their defaults.
 */
public abstract class SimpleSection {

	private final Map<String, String> values;

	protected SimpleSection(Map<String, String> values) {
		// The map is kept, not copied, and the global sections all share one map.
		this.values = values;
	}

	protected String getString(String name) {
		return values.get(name);
	}

	/**
	 * "true" or "false" in any case; anything else gives null.
	 */
	protected Boolean getBoolean(String name) {
		String value = getString(name);
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		return "false".equalsIgnoreCase(value) ? Boolean.FALSE : null;
	}

	protected Integer getInteger(String name) {
		// The text is already trimmed, so " 30 " parses. A value outside the int range also throws
		// NumberFormatException.
		return Integer.valueOf(getString(name));
	}

	/**
	 * Child elements of the element, all of them when name is null.
	 */
	public static List<Element> getChildElements(Element element, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Only direct children are seen. getNodeName includes any namespace prefix, so
			// "b:name" does not match "name".
			if (node instanceof Element && (name == null || name.equals(node.getNodeName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/**
	 * Texts of the child elements that hold no elements themselves; the first one of a name wins.
	 */
	public static Map<String, String> readLeafValues(Element element) {
		Map<String, String> result = new HashMap<String, String>();
		for (Element child : getChildElements(element, null)) {
			if (getChildElements(child, null).isEmpty()) {
				// An empty element stores an empty string, not null. getTextContent joins all text
				// of the element, CDATA included.
				result.putIfAbsent(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return result;
	}
}
