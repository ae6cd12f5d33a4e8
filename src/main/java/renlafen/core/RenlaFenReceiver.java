package renlafen.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.xml.sax.SAXException;

/**
 * <PRE>
 *
 * This class implements the bare bones of accepting AktMessages.
 * The constructor starts a server socket listening on a given port.
 * The receive() method waits for the next AktMessage request and
 * returns it to the application. A successfully received message
 * is acknowledged with a plain HTTP 200 answer.
 *
 * NOTE: In order to minimise the security problems, consider
 * rewriting this class so that it only accepts connections from
 * specified locations and HTTP requests specified subdirectories.
 *
 * </PRE>
 */


public class RenlaFenReceiver {
    ServerSocket server_socket;
    static final int BUFFER_SIZE=10240;
    char[] buffer=new char[BUFFER_SIZE];

    /**
     * Constructor which tells the socket initialisers to bind to first
     * available port. Requests are accepted one at a time, so each
     * receive() call handles exactly one connection.
     * @exception IOException
     */

    public RenlaFenReceiver() throws IOException {
        this(0);
    }

    /**
     * Constructor taking an <intref>integer</intref>parameters
     * telling which port the socket will listen to. See the
     * equivalent constructor of ServerSocket for
     * details. Otherwise identical to RenlaFenReceiver().
     * @param port Port number to bind to.
     * @exception IOException
     */

    public RenlaFenReceiver(int port) throws IOException {
        server_socket = new ServerSocket(port);
    }


    /**
     * Returns the port number the receiver is bound to.
     * This method calls the equivalent method of ServerSocket.
     * @return the port number the receiver is bound to.
     */

    public int get_port(){
        return server_socket.getLocalPort();
    }

    /**
     * If message objects of subclasses of AktMessage need to be
     * returned, they can be constructed here. If more specialised
     * kinds of RenlaFenReceivers need to be subclassed, this method can
     * be overriden so that the returned AktMessage can be
     * made to carry more specialised information.
     */

    public AktMessage message_creator(String xml)
	throws SAXException, Exception 
    {
	return new AktMessage(xml);
    }


    /**
     * Wait for the next AktMessage request. Any other HTTP request
     * is answered with an HTTP error status and causes an exception.
     * After the receive() call returns, it is the responsibility of
     * the application to send a suitable AktMessage to the machine
     * that sent the AktMessage to this particular receiver.
     * @return Returns the received AktMessage together with the request path.
     * @exception IOException network related problems
     * @exception SAXException XML format problems
     */

    public AktMessageWithPath receive() throws IOException, SAXException, Exception {
        return receive(0);
    }

    /**
     * Otherwise identical to receive(), but for each subsequence call
     * to <intref>read</intref>() on the stream associated with this
     * <intref>RenlaFenReceiver</intref>, no more than this many more
     * milliseconds should remain until the <intref>read</intref>()
     * throws <intref>InterruptedIOException</intref>. Setting this to
     * zero corresponds to calling <intref>receive</intref>() with no
     * parameter at all.
     * @param timeout timeout in milliseconds
     * @return Returns the received AktMessage together with the request path.
     * @exception IOException network related problems
     * @exception InterruptedIOException a read() call took more than timeout milliseconds to complete.
     * @exception SAXException XML format problems
     */

    public AktMessageWithPath receive(int timeout) throws IOException, SAXException, Exception {

        int error_code=200; // OK
        String error_string = null;
        String path=null;
        AktMessageWithPath return_value = null;
        
        Socket client_socket = server_socket.accept();
        client_socket.setSoTimeout(timeout);
        BufferedReader in = new BufferedReader(new InputStreamReader(client_socket.getInputStream()),BUFFER_SIZE);
        PrintWriter out = new PrintWriter(client_socket.getOutputStream(),true);
        
        try {
            String request_line = in.readLine();
            StringTokenizer st = new StringTokenizer(request_line==null ? "" : request_line);
            String request_type=st.nextToken();
            path=st.nextToken();
            // the HTTP version token must be present
            st.nextToken();

            if(request_type.equalsIgnoreCase("POST")) {
                String line;
                int content_length=-1;

                // OK, we have a POST request. Read the headers

                while((line=in.readLine())!=null) {
                    if(line.length()==0)
                        break;
                    // We have a new header
                    try {
                        StringTokenizer line_tokenizer=new StringTokenizer(line);
                        String first_word=line_tokenizer.nextToken();
                        if(first_word.equalsIgnoreCase("content-length:")) {
                            content_length=Integer.parseInt(line_tokenizer.nextToken());
                        }
                    } catch(NoSuchElementException | NumberFormatException e) {
                        error_code=400;
                        error_string="error in parsing headers";
                        throw new NoSuchElementException();                            
                    }
                }
                // Now that all the headers has been read in, it is time to deal with the contents
                if(content_length>=0) {
                    // OK, we know how many bytes should be in the content
                    int remaining=content_length;
                    String actual_content="";

                    while(remaining>0) {
                        int num_of_bytes;
                        if(remaining>BUFFER_SIZE) {
                            num_of_bytes=in.read(buffer,0,BUFFER_SIZE);
                        } else {
                            num_of_bytes=in.read(buffer,0,remaining);
                        }
                        if(num_of_bytes<0) {
                            throw new IOException();
                        }
                        String chunk=new String(buffer,0,num_of_bytes);
                        remaining-=chunk.getBytes().length;
                        actual_content=actual_content+chunk;
                    }
                    return_value=new AktMessageWithPath();
		    return_value.path=path;
                    return_value.message=message_creator(actual_content);
                    out.print("HTTP/1.0 200 OK\r\n");
                    out.write('\r');
                    out.write('\n');
                    out.close();
                    in.close();
                    client_socket.close();
                    return return_value;
                } else {
                    error_code=411; // Content-Length required
                    error_string="Content-Length required";
                }
            } else {
                error_code=405;
                error_string="only POST is supported";
            }
        } catch(NoSuchElementException e) {
            error_code=400;
            if(error_string==null)
                error_string="error in parsing HTTP request line";
        } catch(SAXException e) {
	    error_code=400;
	    error_string="error in parsing message content";
        } catch(IOException e) {
            error_code=400;
            error_string="I/O error";
        }
        out.print("HTTP/1.0 "+error_code+" "+error_string+"\r\n");
        out.write('\r');
        out.write('\n');
        out.flush();
        in.close();
        out.close();
        client_socket.close();
	throw new Exception(error_string);
    }


    /**
     * Function wrapper for it to be easy to return an AktMessage
     * to the application instead of the additional path information
     * returned by receive(). Behaves as receive(),
     * but returns an AktMessage object instead of AktMessageWithPath.
     * @return Returns the received AktMessage
     * @exception IOException
     */
    public AktMessage receive_message() throws SAXException, IOException, Exception {
        return receive_message(0);
    }

    /**
     * Timeout-enabled version of receive_message().
     * @param timeout timeout in milliseconds
     * @return Returns the received AktMessage
     * @exception IOException
     */
    public AktMessage receive_message(int timeout) throws SAXException, IOException, Exception {
        return receive(timeout).message;
    }

}
