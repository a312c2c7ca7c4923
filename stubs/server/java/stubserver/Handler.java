// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. One Handler answers one request type (the app's requestType); StubServer keeps them
// in a map keyed by that name. Handlers run one at a time, so they may change the Data freely.
package stubserver;

@FunctionalInterface
public interface Handler {
    /** Returns the whole XML reply (build it with r.xml() ... .ok(), or Xml.error(...)). */
    String handle(Request r) throws Exception;
}
