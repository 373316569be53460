package no.bravovel.virtualonsite.xml;

import nu.xom.Attribute;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.XPathContext;

/**
 * Utility functions for XML operations.
 */
public final class XmlUtils {
    
    private XmlUtils() {}
    
    /**
     * Adds a value to a XML document.
     * @param root The root element.
     * @param path The path separated by /. Each path segment can end with @ followed by a value for its "item" attribute.
     * @param value The value.
     */
    public static void addValue(final Element root, final String path, final String value) {
        Element current = root;
        String[] split = path.split("/");
        for (String node : split) {
            if (node.length() != 0) {
                // "name@x" selects or creates the child whose item attribute is "x"; any text
                // after a second @ is ignored.
                String[] parts = node.split("@");
                String item = parts.length == 1 ? null : parts[1];
                current = getOrCreate(current, parts[0], item);
            }
        }
        // Calling again with the same path appends more text to the same element rather than
        // replacing it.
        current.appendChild(value);
    }

    private static Element getOrCreate(final Element parent, final String path, final String item) {
        Nodes nodes = parent.query("./" + path);
        
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof Element) {
                Element el = (Element) nodes.get(i);
                // Without an item, the first existing child of that name is reused whatever its
                // item attribute.
                if (item == null) {
                    return el;
                } else if (item.equals(el.getAttributeValue("item"))) {
                    return el;
                }
            }
        }
        
        // New elements carry no namespace, even under a namespaced parent.
        Element child = new Element(path);
        if (item != null) {
            child.addAttribute(new Attribute("item", item));
        }
        parent.appendChild(child);
        return child;
    }
    
    
    /**
     * Builds a path of elements.
     * @param root The root element of the path.
     * @param paths The element names.
     * @return The last element in the path.
     */
    public static Element buildPath(final Element root, final String... paths) {
        Element last = root;
        for (String path : paths) {
            Element el = new Element(path);
            // With a null root, the first element stays detached and the chain hangs from it.
            if (last != null) {
                last.appendChild(el);
            }
            last = el;
        }
        // With no names given, this returns root itself.
        return last;
    }
    
    /**
     * Extracts a value from the attribute specified.
     * @param doc The XML document.
     * @param xpath The XPath that points to the element to extract the attribute from.
     * @param attribute The attribute.
     * @return The value if any is found.
     */
    public static String getAttributeValue(final Document doc, final String xpath, final String attribute) {
        Element node = getElement(doc, xpath);
        if (node != null) {
            return node.getAttributeValue(attribute);
        }
        return null;
    }
    
    /**
     * Extracts a value from the element specified.
     * @param doc The XML document.
     * @param xpath The XPath that points to the element to extract the text content from.
     * @return The value of the tag or null if the element cannot be found.
     */
    public static String getValue(final Document doc, final String xpath) {
        Element element = getElement(doc, xpath);
        if (element != null) {
            // This is the text of all descendants, concatenated.
            return element.getValue();
        }
        return null;
    }
    
    /**
     * Gets an element from a document by using a XPath.
     * @param doc The XML document.
     * @param xpath The path to the element.
     * @return The element or null if it cannot be found.
     */
    public static Element getElement(final Document doc, final String xpath) {
        if (doc == null) {
            return null;
        }
        String ns = doc.getRootElement().getNamespaceURI();
        Nodes nodes = null;
        if (ns != null && ns.length() != 0) {
            // Prefix every step with the root namespace so the query matches namespaced elements
            XPathContext ctx = new XPathContext("ns", ns);
            StringBuilder builder = new StringBuilder();
            // Splitting on "/" drops empty steps, so every query becomes an absolute child path
            // from the document: "a//b" and "a/b" both become "/ns:a/ns:b".
            for (String part : xpath.split("/")) {
                if (part.length() != 0) {
                    builder.append("/ns:").append(part);
                }
            }
            nodes = doc.query(builder.toString(), ctx);
        } else {
            nodes = doc.query(xpath);
        }
        // Only the first matching Element is returned; a path selecting attributes or text gives
        // null.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof Element) {
                return (Element) nodes.get(i);
            }
        }
        return null;
    }
}
