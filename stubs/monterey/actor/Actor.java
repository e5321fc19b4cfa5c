/*
 * Stand-in of the actor platform's API: the platform is not available, so this holds only what
 * this library calls.
 */
package monterey.actor;

/**
 * An actor, created by the platform, initialised with its context and handed its messages.
 */
public interface Actor {

    void init(ActorContext context);

    void onMessage(Object payload, MessageContext context);
}
