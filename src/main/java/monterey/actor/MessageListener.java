package monterey.actor;

/**
 * Callback that {@link TestActors.MyControllableActor} calls with each message it receives.
 */
public interface MessageListener {

    void onMessage(Object payload, MessageContext context);
}
