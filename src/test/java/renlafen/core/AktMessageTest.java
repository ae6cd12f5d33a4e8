/*
 * Tests for AktMessage that build messages in four ways: from sender, receiver and text; from XML
 * text; from a node of another document; and from an InputSource. They check the header values the
 * getters read, the refusal of non-http URLs, parse errors, the node-walking helpers, and writing
 * with or without an encoding declaration. The helpers text_of and write are shared by most tests.
 */
package renlafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.sun.xml.tree.ElementNode;

public class AktMessageTest {
    static final String SENDER = "http://a.example/x";
    static final String RECEIVER = "http://b.example/y";

    /**
     * Finds the first element with the tag, then its first text child, and returns that text; if
     * either lookup gives null, the chained call throws NullPointerException.
     */
    static String text_of(AktMessage message, String tag) throws Exception {
        return message.get_first_child_node(message.find_element_node(tag), Node.TEXT_NODE).getNodeValue();
    }

    /**
     * Collects ugly_write's output into a string; a null encoding gives a declaration with no
     * encoding attribute, as the last test checks.
     */
    static String write(AktMessage message, String encoding) throws Exception {
        StringWriter writer = new StringWriter();
        message.ugly_write(writer, encoding);
        return writer.toString();
    }

    @Test
    public void simple_message_has_header_of_today() throws Exception {
        AktMessage message = new AktMessage(SENDER, RECEIVER, "hello");
        assertEquals(SENDER, message.get_sender());
        assertEquals(RECEIVER, message.get_receiver());
        assertEquals("hello", message.get_simple_message());
        LocalDate today = LocalDate.now();
        // Month and day are not zero-padded, so month 3 and day 5 must give a date string ending
        // in "-3-5".
        assertEquals(today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth(),
                     text_of(message, "renlafen:hasDateString"));
        String id = message.find_element_node("renlafen:Container").getAttribute("renlafen:id");
        // The id must start with sender, slash, date string, slash; passing id as the assertion
        // message shows it when the check fails.
        assertTrue(id, id.startsWith(SENDER + "/" + text_of(message, "renlafen:hasDateString") + "/"));
    }

    @Test
    public void xml_content_from_text_or_from_a_node_of_another_document() throws Exception {
        // With the flag set to true, the string is parsed as XML content, so the element v can be
        // found in the message.
        AktMessage from_text = new AktMessage(new URL(SENDER), new URL(RECEIVER), true, "<res><v>1</v></res>");
        AktMessage other = new AktMessage("<res><v>2</v></res>");
        // The root of another document is placed under renlafen:hasContent, as the check on its
        // first element child below shows.
        AktMessage from_node = new AktMessage(new URL(SENDER), new URL(RECEIVER), other.getDocumentElement());
        assertEquals("1", text_of(from_text, "v"));
        assertEquals("2", text_of(from_node, "v"));
        assertEquals(RECEIVER, from_node.get_receiver());
        assertEquals("res", from_node.get_first_child_node(from_node.find_element_node("renlafen:hasContent"),
                                                           Node.ELEMENT_NODE).getNodeName());
    }

    @Test
    public void sender_or_receiver_that_is_not_http_is_refused() throws Exception {
        // Covers three cases: a non-http scheme, a mailto URI, and text that is no URL at all; a
        // constructor that returns instead of throwing reaches fail.
        for (String[] urls : new String[][] {{"ftp://a.example/x", RECEIVER}, {SENDER, "mailto:b@b.example"},
                                             {"no url", RECEIVER}}) {
            try {
                new AktMessage(urls[0], urls[1], "hello");
                fail(urls[0] + " " + urls[1]);
            } catch (MalformedURLException e) {
                // refused
            }
        }
    }

    @Test
    public void written_message_parses_back_from_text_and_input_source() throws Exception {
        // All four of <, &, " and > appear, and each must come out escaped in the written XML.
        AktMessage message = new AktMessage(SENDER, RECEIVER, "a < b & \"c\" > d");
        String xml = write(message, null);
        assertTrue(xml, xml.contains("a &lt; b &amp; &quot;c&quot; &gt; d"));
        AktMessage parsed = new AktMessage(xml);
        assertEquals("a < b & \"c\" > d", parsed.get_simple_message());
        assertEquals(SENDER, parsed.get_sender());
        // Writing the parsed message must give the same text again, so a write and parse round
        // trip is stable.
        assertEquals(xml, write(parsed, null));
        AktMessage from_source = new AktMessage(new InputSource(new StringReader(xml)));
        assertEquals(RECEIVER, from_source.get_receiver());
        AktMessage content = new AktMessage("<res/>");
        // A CDATA section inside the content must survive writing and reparsing with its text
        // unchanged.
        content.getDocumentElement().appendChild(content.createCDATASection("a < b"));
        xml = write(new AktMessage(new URL(SENDER), new URL(RECEIVER), content.getDocumentElement()), null);
        assertEquals("a < b", new AktMessage(xml).find_element_node("res").getFirstChild().getNodeValue());
    }

    @Test(expected = SAXException.class)
    public void malformed_xml_is_a_sax_exception() throws Exception {
        // The end tag does not match the open element a, so parsing fails.
        new AktMessage("<rdf:RDF><a></rdf:RDF>");
    }

    @Test
    public void walks_children_and_siblings() throws Exception {
        AktMessage message = new AktMessage(SENDER, RECEIVER, "hello");
        ElementNode header = message.find_element_node("renlafen:SimpleHeader");
        ElementNode sender = (ElementNode) message.get_first_child_node(header, Node.ELEMENT_NODE);
        assertEquals("renlafen:hasSenderURI", sender.getNodeName());
        ElementNode receiver = (ElementNode) message.get_next_child_node(sender, Node.ELEMENT_NODE);
        assertEquals("renlafen:hasReceiverURI", receiver.getNodeName());
        // The header has only element children between the ones checked, so asking for a text
        // child gives null.
        assertNull(message.get_first_child_node(header, Node.TEXT_NODE));
        assertNull(message.find_element_node("renlafen:nothing"));
        assertEquals(receiver, message.find_element_node(header, "renlafen:hasReceiverURI"));

        // print_node_type prints to System.out, so output goes to a buffer for the check; the
        // finally block restores stdout even if a call throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            AktMessage.print_node_type(receiver);
            AktMessage.print_node_type(receiver.getFirstChild());
        } finally {
            System.setOut(stdout);
        }
        // Carriage returns are removed so the check also holds where println ends lines with \r\n.
        assertEquals("ELEMENT_NODE\nTEXT_NODE\n", printed.toString().replace("\r", ""));
    }

    @Test
    public void writes_with_or_without_encoding_declaration() throws Exception {
        AktMessage message = new AktMessage(SENDER, RECEIVER, "hello");
        assertTrue(write(message, null).startsWith("<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf="));
        assertTrue(write(message, "UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With no encoding given, the declaration takes the writer's encoding, ISO-8859-1 here.
        message.ugly_write(new OutputStreamWriter(bytes, StandardCharsets.ISO_8859_1));
        assertTrue(bytes.toString("ISO-8859-1").startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        bytes.reset();
        // Written straight to a byte stream, the declaration names the encoding "UTF8", without a
        // hyphen.
        message.ugly_write(bytes);
        assertTrue(bytes.toString("UTF-8").startsWith("<?xml version=\"1.0\" encoding=\"UTF8\"?>"));

        // get_subtree_text writes the element with its attribute and text but without any XML
        // declaration.
        assertEquals("<renlafen:hasSimpleMessage rdf:parseType=\"Literal\">hello</renlafen:hasSimpleMessage>",
                     message.get_subtree_text(message.find_element_node("renlafen:hasSimpleMessage")));
    }
}
