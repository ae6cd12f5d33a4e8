/*
 * Stand-in for the XmlDocumentBuilder of Sun's Project X XML library,
 * which no registry serves: Crimson's DOM builder under the old name,
 * building com.sun.xml.tree.XmlDocuments.
 */
package com.sun.xml.tree;

import com.sun.xml.parser.Parser;

public class XmlDocumentBuilder extends org.apache.crimson.tree.XmlDocumentBuilder {
    /** Makes this builder the content handler of the parser */
    public void setParser(Parser parser) {
        parser.setContentHandler(this);
    }

    public org.apache.crimson.tree.XmlDocument createDocument() {
        return new XmlDocument();
    }

    public XmlDocument getDocument() {
        return (XmlDocument) super.getDocument();
    }
}
