/*
 * A test actor whose lifecycle status, received messages and a replaceable state object can be
 * inspected from tests. init stores the ActorContext and sets RUNNING, and the methods that
 * create, look up, message, publish, subscribe or terminate delegate to that stored context, so
 * they need init to have run first. Each incoming payload is recorded, then handed to the
 * registered listeners. The suspend hook packs toyState and the messages into a map, and the
 * resume hook unpacks that map and sets RUNNING again.
 */
package monterey.actor;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import monterey.actor.annotation.PostResume;
import monterey.actor.annotation.PreSuspend;
import monterey.actor.annotation.PreTerminate;
import monterey.test.TestUtils;

public class TestActors {

    public static enum Status {
        UNINITIALIZED, 
        RUNNING, 
        SUSPENDED, 
        TERMINATED;
    }

    public static class MyControllableActor implements Actor {

        /**
         * Copy-on-write lets listeners be added while onMessage is iterating, without a
         * ConcurrentModificationException.
         */
        private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();
        /**
         * Synchronized so that appends in onMessage and the snapshot in getReceivedMessages can
         * run on different threads.
         */
        private final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
        private ActorContext context;
        private Status status = Status.UNINITIALIZED;
        private Object toyState = new Object();
        
        @Override
        public void init(ActorContext context) {
            this.context = context;
            this.status = Status.RUNNING;
        }

        @Override
        public void onMessage(Object payload, MessageContext context) {
            // The payload is recorded before listeners run, so a listener that reads the received
            // messages already sees it.
            messages.add(payload);
            for (MessageListener messageListener : messageListeners) {
                messageListener.onMessage(payload, context);
            }
        }
        
        public ActorRef newActor(ActorSpec spec) throws InterruptedException {
            return context.newActor(spec);
        }
        
        public ActorRef lookupActor(String actorId) {
            return context.lookupActor(actorId);
        }

        public Status getStatus() {
            return status;
        }
        
        public Object getToyState() {
            return toyState;
        }
        
        public void setToyState(Object val) {
            this.toyState = val;
        }
        
        public ActorRef getSelf() {
            return context.getSelf();
        }
        
        public void sendTo(ActorRef destination, Object payload) {
            context.sendTo(destination, payload);
        }
        
        public void sendTo(String actorId, Object payload) {
            ActorRef destination = context.lookupActor(actorId);
            context.sendTo(destination, payload);
        }
        
        public void publishTo(String topic, Object payload) {
            context.publish(topic, payload);
        }
        
        public void subscribeTo(String topic) {
            context.subscribe(topic);
        }
        
        public void unsubscribeTo(String topic) {
            context.unsubscribe(topic);
        }

        public void commitSuicide() {
            context.terminate();
        }
        
        public void addMessageListener(MessageListener messageListener) {
            messageListeners.add(messageListener);
        }
        
        public List<Object> getReceivedMessages() {
            // Copying iterates the list, so it must hold the synchronized list's own lock.
            synchronized (messages) {
                return new ArrayList<Object>(messages);
            }
        }
        
        public void assertReceivedMessagesEventuallyEquals(final List<?> expected, long timeoutMillis) throws Exception {
            // List equality checks order and duplicates, so an expected [a, b] does not match
            // received [b, a].
            TestUtils.assertEventually(new Supplier<List<Object>>() {
                @Override public List<Object> get() {
                    return getReceivedMessages();
                }
            }, Predicates.equalTo(expected), timeoutMillis);
        }

        @PreSuspend 
        public Serializable suspend() {
            status = Status.SUSPENDED;
            // ImmutableMap rejects null values, so toyState must be non-null here. The map holds
            // the live messages list, not a copy.
            return ImmutableMap.builder()
                    .put("toyState", toyState)
                    .put("messages", messages)
                    .build();
        }

        @PostResume
        public void resume(Object rawState) {
            // Expects the map that suspend built. Any other type throws ClassCastException.
            Map<?,?> state = (Map<?,?>) rawState;
            toyState = state.get("toyState");
            // Appends rather than replaces, so messages already held by this instance stay ahead
            // of the restored ones.
            messages.addAll((Collection<?>) state.get("messages"));
            status = Status.RUNNING;
        }

        @PreTerminate
        public void terminate() {
            this.status = Status.TERMINATED;
        }
    }
}
