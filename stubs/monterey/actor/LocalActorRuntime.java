/*
 * Stand-in of the actor platform's host: a plain in-process runtime, so that actors can be run in
 * tests. It starts no threads; every message is delivered on the caller's thread.
 */
package monterey.actor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;

/**
 * Creates actors, delivers their messages and topics, moves and terminates them.
 */
public class LocalActorRuntime {

    private final Map<String, ActorRef> refs = new HashMap<String, ActorRef>();
    private final Map<ActorRef, Actor> actors = new HashMap<ActorRef, Actor>();
    private final Map<String, Set<ActorRef>> subscribers = new HashMap<String, Set<ActorRef>>();

    /**
     * Instantiates the spec's class, gives it its own context and calls init.
     */
    public ActorRef newActor(ActorSpec spec) {
        ActorRef ref = new ActorRef(spec.getActorId());
        refs.put(ref.getId(), ref);
        start(ref, spec.getActorClass());
        return ref;
    }

    /**
     * The actor instance behind the reference, or null once it has terminated.
     */
    public Actor getActor(ActorRef ref) {
        return actors.get(ref);
    }

    public void sendTo(ActorRef destination, Object payload) {
        actors.get(destination).onMessage(payload, new MessageContext());
    }

    /**
     * Calls the actor's PreSuspend method, then starts a new instance of its class under the same
     * reference and hands that state to its PostResume method.
     */
    public void move(ActorRef ref) {
        Actor suspended = actors.get(ref);
        Object state = invokeAnnotated(suspended, PreSuspend.class);
        invokeAnnotated(start(ref, suspended.getClass()), PostResume.class, state);
    }

    private Actor start(ActorRef ref, Class<? extends Actor> actorClass) {
        Actor actor;
        try {
            actor = actorClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create actor of " + actorClass, e);
        }
        actors.put(ref, actor);
        actor.init(new LocalContext(ref));
        return actor;
    }

    private static Object invokeAnnotated(Actor actor, Class<? extends Annotation> annotation, Object... args) {
        for (Method method : actor.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                try {
                    return method.invoke(actor, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot call " + method, e);
                }
            }
        }
        return null;
    }

    private Set<ActorRef> subscribersOf(String topic) {
        Set<ActorRef> result = subscribers.get(topic);
        if (result == null) {
            result = new LinkedHashSet<ActorRef>();
            subscribers.put(topic, result);
        }
        return result;
    }

    /**
     * The context of one actor instance, bound to the actor's reference.
     */
    private class LocalContext implements ActorContext {
        private final ActorRef self;

        LocalContext(ActorRef self) {
            this.self = self;
        }

        @Override
        public ActorRef getSelf() {
            return self;
        }

        @Override
        public ActorRef newActor(ActorSpec spec) {
            return LocalActorRuntime.this.newActor(spec);
        }

        @Override
        public ActorRef lookupActor(String actorId) {
            return refs.get(actorId);
        }

        @Override
        public void sendTo(ActorRef destination, Object payload) {
            LocalActorRuntime.this.sendTo(destination, payload);
        }

        @Override
        public void publish(String topic, Object payload) {
            // A copy, so a subscriber may subscribe or unsubscribe while handling the message.
            for (ActorRef subscriber : new ArrayList<ActorRef>(subscribersOf(topic))) {
                LocalActorRuntime.this.sendTo(subscriber, payload);
            }
        }

        @Override
        public void subscribe(String topic) {
            subscribersOf(topic).add(self);
        }

        @Override
        public void unsubscribe(String topic) {
            subscribersOf(topic).remove(self);
        }

        @Override
        public void terminate() {
            invokeAnnotated(actors.get(self), PreTerminate.class);
            actors.remove(self);
            refs.remove(self.getId());
            for (Set<ActorRef> topicSubscribers : subscribers.values()) {
                topicSubscribers.remove(self);
            }
        }
    }
}
