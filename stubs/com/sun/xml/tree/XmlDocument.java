/*
 * Stand-in for the XmlDocument of Sun's Project X XML library, which
 * no registry serves: Crimson's document under the old name, whose
 * elements are com.sun.xml.tree.ElementNodes.
 */
package com.sun.xml.tree;

import org.apache.crimson.tree.ElementEx;
import org.apache.crimson.tree.ElementFactory;

public class XmlDocument extends org.apache.crimson.tree.XmlDocument {
    public XmlDocument() {
        // Crimson sets the tag of the element after the factory returns it
        setElementFactory(new ElementFactory() {
            public ElementEx createElementEx(String tag) {
                return new ElementNode();
            }

            public ElementEx createElementEx(String uri, String tag) {
                return new ElementNode();
            }
        });
    }
}
