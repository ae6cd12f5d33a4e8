/*
 * Stand-in for the Parser of Sun's Project X XML library, which no
 * registry serves. It is Crimson's SAX parser under the old name,
 * set up as Project X's SAX 1 parser was: without namespace
 * processing, so that the xmlns:* attributes stay in the tree.
 */
package com.sun.xml.parser;

import org.apache.crimson.parser.XMLReaderImpl;
import org.xml.sax.SAXException;

public class Parser extends XMLReaderImpl {
    public Parser() {
        try {
            setFeature("http://xml.org/sax/features/namespaces", false);
            setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }
}
