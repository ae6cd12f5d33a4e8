package renlafen.example;

import renlafen.core.AktMessage;
import renlafen.core.AktMessageWithPath;
import renlafen.core.RenlaFenReceiver;

/**
 * <PRE>
 *
 * A short example of the library's two sides:
 *
 *    receive PORT
 *       (Waits for AktMessages on PORT and prints each one;
 *        runs until stopped.)
 *
 *    send SENDER_URL RECEIVER_URL TEXT
 *       (Sends TEXT as a simple message to RECEIVER_URL.)
 *
 * </PRE>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        if(args.length==2 && args[0].equals("receive")) {
            receive(Integer.parseInt(args[1]));
        } else if(args.length==4 && args[0].equals("send")) {
            try {
                new AktMessage(args[1],args[2],args[3]).send();
                System.out.println("sent");
            } catch(Exception e) {
                System.out.println("error: "+e.getMessage());
            }
        } else {
            System.out.println("usage: receive PORT | send SENDER_URL RECEIVER_URL TEXT");
        }
    }

    /**
     * Prints each message received on the port; a rejected request
     * prints the receiver's error.
     */
    static void receive(int port) throws Exception {
        RenlaFenReceiver receiver=new RenlaFenReceiver(port);
        System.out.println("receiving on port "+receiver.get_port());
        while(true) {
            try {
                AktMessageWithPath received=receiver.receive();
                AktMessage message=received.message;
                System.out.println("path: "+received.path);
                System.out.println("sender: "+message.get_sender());
                System.out.println("receiver: "+message.get_receiver());
                if(message.find_element_node("renlafen:hasSimpleMessage")!=null) {
                    System.out.println("message: "+message.get_simple_message());
                } else {
                    message.ugly_write();
                    System.out.println();
                }
            } catch(Exception e) {
                System.out.println("error: "+e.getMessage());
            }
        }
    }
}
