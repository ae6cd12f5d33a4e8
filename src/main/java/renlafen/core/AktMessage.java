package renlafen.core;

import com.sun.xml.parser.Parser;
import com.sun.xml.tree.ElementNode;
import com.sun.xml.tree.XmlDocument;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sunlabs.brazil.util.http.HttpRequest;

/**
 * <PRE>
 * 
 * This class converts a simple String message or a message encoded in
 * XML to a DOM document. 
 *
 * Methods of particular interest are:
 *
 *    -- get_receiver()
 *    -- get_sender()
 *    -- get_simple_message()
 *       (These return relevant information from the header and
 *        the content of the AktMessage. If the content was not
 *        simple content, then there is naturally no simple message
 *        content.)
 *
 *    -- send() 
 *       (Sends the AktMessage, whatever sort of content it was
 *        originally given, to the remote machine.) The differences
 *        between send(), send(int) and send(URL, int) are documented
 *        in the actual method descriptions.
 *    
 *    -- ugly_write() 
 *       (Creates a nasty-to-read but easy-to-write output of the
 *       content of the AktMessage.)
 *
 * </PRE>
 */

public class AktMessage extends XmlDocument {
    static String HTTP_VERSION="1.1";

    public AktMessage() {
	super();
    }
    
    /**
     * Constructs an AktMessage from an XML document encoded to a
     * String
     * @param xml String of XML(RDF) containing the content
     * @exception SAXException 
     * @exception Exception 
     */
    public AktMessage(String xml) throws SAXException, Exception {
	this(new InputSource(new StringReader(xml)));
    }

    /**
     * Constructs an AktMessage from two string representations
     * of URLs and a string containing a simple message
     * @param sender The sender URL as a String
     * @param receiver The receiver URL as a String
     * @param simple_message The contents of the message
     * @exception MalformedURLException
     * @exception SAXException 
     * @exception Exception 
     */

    public AktMessage(String sender, 
		      String receiver, 
		      String simple_message) throws MalformedURLException, SAXException, Exception {
		this(new URL(sender),new URL(receiver),simple_message);
    }

    /**
     * Constructs an AktMessage from two URLs and a string
     * to be interpreted as simple content
     * @param sender The sender server
     * @param receiver The receiver server
     * @param simple_message The String containing the simple message
     */
    public AktMessage(URL sender,URL receiver, String simple_message) throws SAXException, Exception {
	this(sender,receiver,false,simple_message);
    }
    /**
     * Constructs an AktMessage from two URLs and a content node
     * @param sender the sender URL
     * @param receiver the receiver URL
     * @param membrain_result the content node
     * @exception MalformedURLException
     * @exception Exception
     */

    public AktMessage(URL sender, URL receiver, Node membrain_result) 
        throws MalformedURLException, Exception 
	{
    	changeNodeOwner(membrain_result);
    	appendChild(createDOM(this, sender,receiver,membrain_result));
    }
    /**
     * Constructs an AktMessage from two URLs and a String content
     * @param sender The sender server
     * @param receiver The receiver server
     * @param renlafen if true, the content is parsed as XML, otherwise
     *        it is used as simple content
     * @param xml_or_simple Either XML or simple String which 
     *        is interpreted as simple content based on the
     *        boolean value of renlafen
     * @exception SAXException
     * @exception Exception 
     */
    public AktMessage(URL sender, URL receiver, boolean renlafen, String xml_or_simple) throws SAXException, Exception {
	if(renlafen) {
	    try {
		Element contentNode=parse_xml(new InputSource(new StringReader(xml_or_simple))).getDocumentElement();
                changeNodeOwner(contentNode);
                appendChild(createDOM(this,sender,receiver,contentNode));
	    } catch(IOException e) {
		// This would only be thrown from inside XmlDocument.createXmlDocument
		throw new Exception("ERROR: internal error reading from String");
	    }
	} else {
	    ElementNode contentNode=(ElementNode) createElement("renlafen:SimpleContent");
	    ElementNode simpleNode=(ElementNode) createElement("renlafen:hasSimpleMessage");
	    simpleNode.setAttribute("rdf:parseType","Literal");
	    Text messageNode=createTextNode(xml_or_simple);
	    contentNode.appendChild(simpleNode);
	    simpleNode.appendChild(messageNode);
	    appendChild(createDOM(this,sender,receiver,contentNode));
	}
    }

    /**
     * Constructs an AktMessage from an InputSource containing XML(RDF)
     * @param inputSource InputSource containing the XML document to convert to DOM
     * @exception SAXException There are syntactic errors in the DOM content, for example
     * @exception Exception 
     */
    public AktMessage(InputSource inputSource) throws SAXException, Exception {
    	try {
	    Element rootNode=parse_xml(inputSource).getDocumentElement();
	    changeNodeOwner(rootNode);
	    appendChild(rootNode);
	} catch(IOException e) {
	    throw new Exception("ERROR: internal error converting string input source");
    	} 
    }

    // Parses XML without a validating parser; external entities and DTDs resolve to empty input
    private static XmlDocument parse_xml(InputSource input) throws SAXException, IOException {
	XmlDocumentBuilder builder = new XmlDocumentBuilder();
	Parser parser = new Parser();
	parser.setEntityResolver(new EntityResolver() {
		public InputSource resolveEntity(String publicId, String systemId) {
		    return new InputSource(new StringReader(""));
		}
	    });
	builder.setParser(parser);
	parser.parse(input);
	return builder.getDocument();
    }

    /**
     * Encloses the given content node in sender-receiver header elements 
     * @param document The document in which the nodes are created
     * @param send the sender URL
     * @param recv the receiver URL
     * @param xml the content node
     * @return the root node of the created tree
     * @exception MalformedURLException if either URL is not HTTP
     */

    public Node createDOM(XmlDocument document, URL send, URL recv, Node xml) 
        throws MalformedURLException, Exception
    {
	
	if(send.getProtocol().equalsIgnoreCase("http") &&
	   recv.getProtocol().equalsIgnoreCase("http")) {

	    ElementNode root;
	    root = (ElementNode) document.createElement("rdf:RDF");

	    ElementNode containerNode = (ElementNode) document.createElement("renlafen:Container");
	    ElementNode headerNode = (ElementNode) document.createElement("renlafen:hasHeader");
	    ElementNode simpleHeader = (ElementNode) document.createElement("renlafen:SimpleHeader");
	    ElementNode senderNode = (ElementNode) document.createElement("renlafen:hasSenderURI");
	    ElementNode receiverNode = (ElementNode) document.createElement("renlafen:hasReceiverURI");
	    ElementNode dateNode = (ElementNode) document.createElement("renlafen:hasDateString");
	    ElementNode timeNode = (ElementNode) document.createElement("renlafen:hasTimeString");
	    ElementNode contentNode = (ElementNode) document.createElement("renlafen:hasContent");

	    Text senderText;
	    Text receiverText;
	    Text dateText;
	    Text timeText;
	    String date; 
	    String time;
	    
	    Calendar today=java.util.Calendar.getInstance();
	    int year=today.get(java.util.Calendar.YEAR);
	    int month=map_month(today.get(java.util.Calendar.MONTH));
	    int day=today.get(java.util.Calendar.DATE);
	    int hour=today.get(java.util.Calendar.HOUR_OF_DAY);
	    int minute=today.get(java.util.Calendar.MINUTE);
	    int second=today.get(java.util.Calendar.SECOND);
	    date= year+"-"+month+"-"+day;
	    time= hour+":"+minute+":"+second;
	    dateText = document.createTextNode(date);
	    timeText = document.createTextNode(time);
	    senderText = document.createTextNode(send.toString());
	    receiverText = document.createTextNode(recv.toString());

	    root.appendChild(containerNode); containerNode.appendChild(headerNode);
	    containerNode.appendChild(contentNode); headerNode.appendChild(simpleHeader);
	    simpleHeader.appendChild(senderNode); simpleHeader.appendChild(receiverNode);
	    simpleHeader.appendChild(dateNode); simpleHeader.appendChild(timeNode);
	    senderNode.appendChild(senderText); receiverNode.appendChild(receiverText);
	    dateNode.appendChild(dateText); timeNode.appendChild(timeText);
	    contentNode.appendChild(xml);
	    
	    root.setAttribute("xmlns:rdf","http://www.w3.org/1999/02/22-rdf-syntax-ns#");
	    root.setAttribute("xmlns:rdfs","http://www.w3.org/2000/01/rdf-schema#");
	    root.setAttribute("xmlns:renlafen","http://ontology.example:18080/akt-ontobroker/schema/renlafen.xml#");

	    // Identifier for the request, encoded as:
	    // sender URL/date/time/Something

	    containerNode.setAttribute("renlafen:id", send.toString()+"/"+date+"/"+time+"/"+"Something");

	    return root;

	} else {
	    throw new MalformedURLException("ERROR: only HTTP is supported");
	}
	
    }

    /**
     * Returns an ElementNode representation of the ElementNode
     * in the AktMessage with the given name (String)
     * @param node the node to start the search from
     * @param name the name of the element node (its tag name)
     * @return null if not found, the corresponding ElementNode if found
     */
    
    public ElementNode find_element_node(ElementNode node, String name) {
	if(node==null) {
	    return null;
	}
	if(node.getNodeName().equals(name) ) {
	    return node; // we found the node
	}
	// Recurse to children
	for(Node a_node=node.getFirstChild();
	    a_node!=null; a_node=a_node.getNextSibling()) {

	    if(a_node.getNodeType()==Node.ELEMENT_NODE) {
		ElementNode child_node=find_element_node((ElementNode) a_node, name);
		if(child_node!=null) {
		    return child_node;
		}
	    }
	}

	return null; // Not found
    }

    /**
     * A wrapper for find_element_node(ElementNode,String).
     * Begins the search from the root ElementNode of this AktMessage.
     * @param name the name (tag name) of the element to return.
     * @return an ElementNode of the sought name or null, if not found.
     */
    public ElementNode find_element_node(String name) {
	Node node = getDocumentElement();
	if(node==null) {
	    return null;
	}
	if(node.getNodeType()==Node.ELEMENT_NODE) {
	    return find_element_node((ElementNode) node, name);
	}
	return null;
    }


    /**
     * Returns the first child node of the type nodeType. It is
     * important to remember that Nodes represent elements,
     * hierarchical levels and text nodes at the same
     * time. Remember to check what is the type of the node that is
     * returned, incorrect guesses of node type result in exceptions.
     * NOTE: getNextSibling and getFirstChild both return
     * all types of nodes, thus it is necessary
     * to use this method for finding out Elements.
     * @param node Node from which the returned node is a child of
     * @param nodeType the numerical constant identifying the type of the child node
     * @exception Exception 
     * @return The first child of the correct type Node, or null
     * @see org.w3c.dom.Node
     */
    public Node get_first_child_node(ElementNode node, int nodeType)
        throws Exception {
	for(Node child_node=node.getFirstChild(); 
	    child_node!=null; 
	    child_node=child_node.getNextSibling()) {
 	    if(child_node.getNodeType()==nodeType) {
		return child_node;
	    }
	}
	return null;
    }
    /**
     * Returns the next sibling of the correct nodeType of the given node
     */
    public Node get_next_child_node(ElementNode node, int nodeType)
        throws Exception {
	for(Node child_node=node.getNextSibling();
	    child_node!=null;
	    child_node=child_node.getNextSibling()) {
	  if(child_node.getNodeType()==nodeType) {
		return child_node;
	    }
	}
	return null;
    }
    /**
     * Returns the receiver URI stored in the message header as a string.
     * @return Returns the receiver as a String 
     * @exception MalformedURLException if the receiver is not a valid URL
     * @exception Exception 
     */
    public String get_receiver() 
        throws Exception, MalformedURLException {
	String receiver =
	    get_first_child_node(find_element_node("renlafen:hasReceiverURI"),Node.TEXT_NODE).getNodeValue();
	// validates the URL
	new URL(receiver);
	return receiver;
    }
    /**
     * Returns the sender URI stored in the message header as a string.
     * @return the sender URL String
     * @exception MalformedURLException if the sender is not a valid URL
     * @exception Exception
     */
    public String get_sender()
        throws Exception, MalformedURLException {
	String sender = 
	    get_first_child_node(find_element_node("renlafen:hasSenderURI"),Node.TEXT_NODE).getNodeValue();
	// validates the URL
	new URL(sender);
	return sender;
    }
    /**
     * Returns the simple-formatted content of this message as a String.
     * @exception Exception if the content was not simple-formatted
     */
    public String get_simple_message()
        throws Exception {
	String message = 
	    get_first_child_node(find_element_node("renlafen:hasSimpleMessage"),Node.TEXT_NODE).getNodeValue();
	return message;
    }

    /**
     * Writes an XML representation of the DOM subtree to the String
     * returned by the method. Useful for checking some DOM problems.
     * Does not handle all the Node types, though!
     * @param node Root node of the tree to be written
     * @return the text, or null if writing failed
     */
    protected String get_subtree_text(Node node) {
        StringWriter writer=new StringWriter();
        try {
            ugly_write_tree(writer,node);
            writer.close();
            return writer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps a calendar month value to a successive month number
     * @param numeric_month Month in calendar value
     * @return Month in succ value
     */
    private int map_month(int numeric_month) throws Exception {
	int[] months={
	    java.util.Calendar.JANUARY,
	    java.util.Calendar.FEBRUARY,
	    java.util.Calendar.MARCH,
	    java.util.Calendar.APRIL,
	    java.util.Calendar.MAY,
	    java.util.Calendar.JUNE,
	    java.util.Calendar.JULY,
	    java.util.Calendar.AUGUST,
	    java.util.Calendar.SEPTEMBER,
	    java.util.Calendar.OCTOBER,
	    java.util.Calendar.NOVEMBER,
	    java.util.Calendar.DECEMBER
	};
	for(int i=0; i<months.length; i++) {
	    if(months[i]==numeric_month) {
		return i+1;
	    }
	}
	throw new Exception("Illegal calendar month value");
    }

    /**
     * Converts encoding names from JDK encoding names to IANA
     * registered names. Unknown names are returned unchanged.
     */
    private String my_java2std(String enc) {
	
	if(enc==null) return null;
	
	// ISO8859 variants
	
	if(enc.startsWith("ISO8859_"))
	    return "ISO-8859-"+enc.substring(8);
	if(enc.startsWith("8859_"))
	    return "ISO-8859-"+enc.substring(5);
	
	if("ASCII7".equalsIgnoreCase(enc) ||
	   "ASCII".equalsIgnoreCase(enc))
	    return "US-ASCII";
	
	if("UTF8".equalsIgnoreCase(enc))
	    return "UTF-8";
	
	if(enc.startsWith("Unicode"))
	    return "UTF-16";
	
	// Japanese
	if("SJIS".equalsIgnoreCase(enc))
	    return "Shift_JIS";
	
	if("JIS".equalsIgnoreCase(enc))
	    return "ISO-2022-JP";
	
	if("EUCJIS".equalsIgnoreCase(enc))
	    return "EUC-JP";
	
	return enc;
    }

    /**
     * Just prints the node type's name to stdout as a string constant.
     * @param x The node whose type is printed.
     */
    public static void print_node_type(Node x) {
	switch(x.getNodeType()) {
	case Node.ELEMENT_NODE:
	    System.out.println("ELEMENT_NODE");
	    break;
	case Node.ATTRIBUTE_NODE:
	    System.out.println("ATTRIBUTE_NODE");
	    break;
	case Node.TEXT_NODE:
	    System.out.println("TEXT_NODE");
	    break;
	case Node.CDATA_SECTION_NODE:
	    System.out.println("CDATA_SECTION_NODE");
	    break;
	case Node.ENTITY_REFERENCE_NODE:
	    System.out.println("ENTITY_REFERENCE_NODE");
	    break;
	case Node.ENTITY_NODE:
	    System.out.println("ENTITY_NODE");
	    break;
	case Node.PROCESSING_INSTRUCTION_NODE:
	    System.out.println("PROCESSING_INSTRUCTION_NODE");
	    break;
	case Node.COMMENT_NODE:
	    System.out.println("COMMENT_NODE");
	    break;
	case Node.DOCUMENT_NODE:
	    System.out.println("DOCUMENT_NODE");
	    break;
	case Node.DOCUMENT_TYPE_NODE:
	    System.out.println("DOCUMENT_TYPE_NODE");
	    break;
	case Node.DOCUMENT_FRAGMENT_NODE:
	    System.out.println("DOCUMENT_FRAGMENT_NODE");
	    break;
	case Node.NOTATION_NODE:
	    System.out.println("NOTATION_NODE");
	    break;
	default:
	    System.out.println("***UNKNOWN***");
	}
    }

    /**
     * Checks an HTTP status line.
     * @exception Exception if the version is not HTTP/1.0 or the status is not 200
     */
    private void process_http_response(String response) throws Exception {

        StringTokenizer status_line_tokenizer=new StringTokenizer(response);
        String http_version=status_line_tokenizer.nextToken();
        if(!http_version.equalsIgnoreCase("HTTP/1.0")) {
            throw new Exception("incorrect HTTP version returned");
        }
        int status_code=Integer.parseInt(status_line_tokenizer.nextToken());
        if(status_code!=200) {
            throw new Exception(status_line_tokenizer.nextToken());
        }
    }

    
    /**
     * This function sends the AktMessage to the receiver URI
     * stored in its header. Identical to send(0).
     * <p>
     * @exception IOException Connection troubles
     * @exception InterruptedIOException 
     * @exception Exception Protocol exceptions
     */
    public void send() throws Exception, IOException, InterruptedIOException {
	send(0);
    }

    /**
     * Sends the AktMessage to the receiver URI stored in its header
     * by calling send(URL, int).
     * @param timeout_ms timeout in milliseconds, passed on to send(URL, int)
     * @exception IOException Network related problems
     * @exception InterruptedIOException 
     * @exception Exception if the receiver URI is missing or malformed, or the send fails
     * @see send()
     */
    public void send(int timeout_ms ) throws Exception, IOException, InterruptedIOException {
	ElementNode receiverNode = find_element_node("renlafen:hasReceiverURI");
	if(receiverNode==null)
	    throw new Exception("ERROR: cannot find receiver's URI from message.");
	String urlStr = get_first_child_node(receiverNode,Node.TEXT_NODE).getNodeValue();
	URL receiverURL = null;
	try {
	    receiverURL = new URL(urlStr);
	} catch(MalformedURLException e) {
	    throw new Exception("ERROR: malformed URL inside AktMessage... should not happen");
	}
	send(receiverURL,timeout_ms);
    }

    /**
     * Posts the message to the given URL instead of the one
     * taken from the message's receiverNode.
     * The timeout parameter is currently not used.
     * @param receiverURI the URL to send the message to
     * @exception Exception if the answer is not HTTP 200
     */

    public void send(URL receiverURI, int timeout_ms) throws Exception, IOException, InterruptedIOException {
	StringWriter writer = new StringWriter();
	ugly_write(writer);
	writer.close();

	HttpRequest request;
	if(receiverURI.getFile().length()==0) {
	    request = new HttpRequest(receiverURI.toString()+"/");
	} else {
	    request = new HttpRequest(receiverURI);
	}
	request.setMethod("POST");
	request.setRequestHeader("Content-Type","text/xml");
	PrintWriter out = new PrintWriter(request.getOutputStream());
	out.write(writer.toString());
	out.close();
        request.connect();

	BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
	in.close();
        request.disconnect();
	if(request.getResponseCode()!=200) {
	    throw new Exception(request.status);
	}
    }

    /**
     * Writes the XML document to stdout.
     * @exception IOException 
     */
    public void ugly_write() throws IOException { 
	ugly_write(System.out); 
    }
    /**
     * Writes the XML document to the given stream, declaring UTF8 as the encoding.
     * @param stream The OutputStream to which XML is written to
     * @exception IOException 
     */
    public void ugly_write(OutputStream stream) throws IOException {
	ugly_write(new BufferedWriter(new OutputStreamWriter(stream,"UTF8")),"UTF8");
    }
    /**
     * Writes the XML document to the given Writer, declaring the writer's
     * encoding if it is an OutputStreamWriter.
     * @param outputWriter Writer to which XML is to be written to
     * @exception IOException 
     */
    public void ugly_write(Writer outputWriter) throws IOException {
	String encoding = null;
	if(outputWriter instanceof OutputStreamWriter) {
	    OutputStreamWriter oswriter  = (OutputStreamWriter) outputWriter;
	    encoding = my_java2std(oswriter.getEncoding());
	}
	ugly_write(outputWriter,encoding);
    }
    /**
     * Writes the contents of this XML document to the given Writer.
     * @param outputWriter a Writer to which the created XML is written to
     * @param encoding String representation of the encoding declared in the
     *                 XML declaration, or null for none
     * @exception IOException 
     */

    public void ugly_write(Writer outputWriter, String encoding) throws IOException {
	outputWriter.write("<?xml version=\"1.0\"");
	if(encoding!=null) {
	    outputWriter.write(" encoding=\""+encoding+"\"");
	}
	outputWriter.write("?>");
	ugly_write_tree(outputWriter,getDocumentElement());
	outputWriter.flush();
    }


    // Writes elements, attributes, text, CDATA and comments; other node types are skipped
    private void ugly_write_tree(Writer out, Node node) throws IOException {
	if(node==null) {
	    return;
	}
	switch(node.getNodeType()) {
	case Node.COMMENT_NODE:
	    out.write("<!--"+node.getNodeValue()+"-->");
	    break;
	case Node.CDATA_SECTION_NODE:
	    out.write("<![CDATA["+node.getNodeValue()+"]]>");
	    break;
	case Node.ATTRIBUTE_NODE:
	    out.write(" "+node.getNodeName()+"=\""+escape_xml(node.getNodeValue())+"\"");
	    break;
	case Node.ELEMENT_NODE:
	    out.write("<"+node.getNodeName());
	    NamedNodeMap attribute_nodes = node.getAttributes();
	    if(attribute_nodes!=null) {
		for(int i=0; i<attribute_nodes.getLength(); ++i) {
		    ugly_write_tree(out,attribute_nodes.item(i));
		}
	    }
	    out.write(">");
	    for(Node child = node.getFirstChild(); child!=null; 
		child=child.getNextSibling()) {
		ugly_write_tree(out,child);
	    }
	    out.write("</"+node.getNodeName()+">");
	    break;
	case Node.TEXT_NODE:
	    out.write(escape_xml(node.getNodeValue()));
	    break;
	default:
	}
    }

    // Escapes the XML markup characters of a text or attribute value
    private static String escape_xml(String value) {
	if(value==null) {
	    return null;
	}
	StringBuffer escaped=new StringBuffer(value.length());
	for(int i=0; i<value.length(); i++) {
	    char c=value.charAt(i);
	    switch(c) {
	    case '&': escaped.append("&amp;"); break;
	    case '<': escaped.append("&lt;"); break;
	    case '>': escaped.append("&gt;"); break;
	    case '"': escaped.append("&quot;"); break;
	    default: escaped.append(c);
	    }
	}
	return escaped.toString();
    }
}
