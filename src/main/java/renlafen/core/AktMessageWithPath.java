package renlafen.core;

/**
 * An AktMessage received by RenlaFenReceiver.receive(), together
 * with the path of the HTTP request that carried it.
 */
public class AktMessageWithPath {
    /** The path of the HTTP request, for example /inbox */
    public String path;
    /** The received message */
    public AktMessage message;
}
