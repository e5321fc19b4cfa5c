/*
 * Stand-in of the actor platform's API: the platform is not available, so this holds only what
 * this library calls.
 */
package monterey.actor;

/**
 * What the platform offers one actor: its own reference, other actors, messages and topics.
 */
public interface ActorContext {

    ActorRef getSelf();

    ActorRef newActor(ActorSpec spec) throws InterruptedException;

    /** Returns null when no actor has that id. */
    ActorRef lookupActor(String actorId);

    void sendTo(ActorRef destination, Object payload);

    void publish(String topic, Object payload);

    void subscribe(String topic);

    void unsubscribe(String topic);

    void terminate();
}
