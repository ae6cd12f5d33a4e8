/*
 * Tests for RenlaFenReceiver that run its blocking receive calls in a daemon thread and drive the
 * sending side with AktMessage.send or with raw request text over a socket. Each test then checks
 * what the receiving thread returned or threw, and the status line the sender got. Every test must
 * assign the receiver field, because close() runs after each test and closes that receiver's
 * server socket.
 */
package renlafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.SAXException;

public class RenlaFenReceiverTest {
    RenlaFenReceiver receiver;

    @After
    public void close() throws IOException {
        // Throws NullPointerException if a test never set the receiver.
        receiver.server_socket.close();
    }

    /** Runs the call on the receiving side in a thread of its own */
    static <T> FutureTask<T> in_thread(Callable<T> call) {
        // An exception thrown by the call comes back from get() as an ExecutionException, and the
        // daemon flag keeps a receive that never returns from holding the JVM open.
        FutureTask<T> task = new FutureTask<T>(call);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    String local_url(String path) {
        // The path is appended as it stands, so "" gives a URL with no path.
        return "http://localhost:" + receiver.get_port() + path;
    }

    /** Sends the request over a raw socket and returns the status line of the answer */
    String raw_request(String request) throws IOException {
        try (Socket socket = new Socket("localhost", receiver.get_port())) {
            // The timeout makes a missing answer fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            // Closing the output side marks the end of the request, so the receiver sees end of
            // stream after the bytes, as in the empty-request case.
            socket.shutdownOutput();
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    @Test
    public void sent_message_is_received_with_its_path() throws Exception {
        receiver = new RenlaFenReceiver();
        FutureTask<AktMessageWithPath> received = in_thread(() -> receiver.receive(5000));
        // The é checks that non-ASCII text survives the trip.
        new AktMessage("http://a.example/x", local_url("/inbox"), "h\u00e9llo").send();
        AktMessageWithPath result = received.get(10, TimeUnit.SECONDS);
        assertEquals("/inbox", result.path);
        assertEquals("h\u00e9llo", result.message.get_simple_message());
        assertEquals("http://a.example/x", result.message.get_sender());
    }

    @Test
    public void sends_to_another_url_and_receives_the_message_alone() throws Exception {
        receiver = new RenlaFenReceiver(0);
        FutureTask<AktMessage> received = in_thread(() -> receiver.receive_message());
        // Delivers to the local receiver while the message still names b.example as its receiver,
        // which the receiving side keeps.
        new AktMessage("http://a.example/x", "http://b.example/y", "hi").send(new URL(local_url("")), 0);
        AktMessage message = received.get(10, TimeUnit.SECONDS);
        assertEquals("hi", message.get_simple_message());
        assertEquals("http://b.example/y", message.get_receiver());
    }

    @Test
    public void send_throws_when_the_answer_is_not_200() throws Exception {
        // Every body fails to parse, so both sides must report the same reason.
        receiver = new RenlaFenReceiver() {
            public AktMessage message_creator(String xml) throws SAXException {
                throw new SAXException("refused");
            }
        };
        FutureTask<AktMessage> received = in_thread(() -> receiver.receive_message(5000));
        try {
            new AktMessage("http://a.example/x", local_url("/inbox"), "hello").send();
            fail("sent");
        } catch (Exception e) {
            assertEquals("HTTP/1.0 400 error in parsing message content", e.getMessage());
        }
        try {
            received.get(10, TimeUnit.SECONDS);
            fail("received");
        } catch (ExecutionException e) {
            assertEquals("error in parsing message content", e.getCause().getMessage());
        }
    }

    @Test
    public void bad_requests_are_answered_with_an_error_and_receive_throws() throws Exception {
        receiver = new RenlaFenReceiver();
        // Each pair holds raw request text and the status code and reason the receiver must answer
        // with.
        String[][] cases = {
            {"GET /x HTTP/1.0\r\n\r\n", "405 only POST is supported"},
            {"POST /x HTTP/1.0\r\n\r\n", "411 Content-Length required"},
            {"POST /x HTTP/1.0\r\nContent-Length: 5\r\n\r\n<a><b", "400 error in parsing message content"},
            {"POST /x HTTP/1.0\r\n \r\n\r\n", "400 error in parsing headers"},
            {"POST /x HTTP/1.0\r\nContent-Length: abc\r\n\r\n", "400 error in parsing headers"},
            {"", "400 error in parsing HTTP request line"},
            {"POST /x\r\n\r\n", "400 error in parsing HTTP request line"},
        };
        for (String[] c : cases) {
            // A new receive thread is started for each case, because each bad request ends its
            // receive call with an exception.
            FutureTask<AktMessageWithPath> received = in_thread(() -> receiver.receive(5000));
            assertEquals("HTTP/1.0 " + c[1], raw_request(c[0]));
            try {
                received.get(10, TimeUnit.SECONDS);
                fail(c[0]);
            } catch (ExecutionException e) {
                // The exception message must equal the reason after the status code.
                assertTrue(c[1].endsWith(" " + e.getCause().getMessage()));
            }
        }
    }
}
