/*
 * Stand-in of the actor platform's API: the platform is not available, so this holds only what
 * this library and the stand-in runtime use.
 */
package monterey.actor;

/**
 * Names one actor; it stays the same when the actor moves.
 */
public class ActorRef {

    private final String id;

    ActorRef(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
