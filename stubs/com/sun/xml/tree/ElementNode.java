/*
 * Stand-in for the ElementNode of Sun's Project X XML library, which
 * no registry serves: Crimson's element node under the old name.
 */
package com.sun.xml.tree;

public class ElementNode extends org.apache.crimson.tree.ElementNode {
}
