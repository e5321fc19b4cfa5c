/*
 * Stand-in of the actor platform's API: the platform is not available, so this holds only what
 * this library and the stand-in runtime use.
 */
package monterey.actor;

/**
 * What to create: the actor's class and its id.
 */
public class ActorSpec {

    private final Class<? extends Actor> actorClass;
    private final String actorId;

    public ActorSpec(Class<? extends Actor> actorClass, String actorId) {
        this.actorClass = actorClass;
        this.actorId = actorId;
    }

    public Class<? extends Actor> getActorClass() {
        return actorClass;
    }

    public String getActorId() {
        return actorId;
    }
}
