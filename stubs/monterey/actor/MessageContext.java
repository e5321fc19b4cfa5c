/*
 * Stand-in of the actor platform's API: the platform is not available, and nothing here reads a
 * message's context, so it has no members.
 */
package monterey.actor;

/**
 * Handed to an actor with each message it receives.
 */
public class MessageContext {
}
