/*
 * Exercises MyControllableActor inside a fresh LocalActorRuntime for each test, covering recording
 * and listeners, sending by reference and by id, topics, child actors, moving and termination. The
 * helpers newActor and actor let each test hold ActorRef values and fetch the live instance only
 * when it needs one. That matters after a move, where the reference stays the same but the
 * instance changes.
 */
package monterey.actor;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import monterey.actor.TestActors.MyControllableActor;
import monterey.actor.TestActors.Status;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TestActorsTest {

    private LocalActorRuntime runtime;

    /**
     * A new runtime before each test stops ids such as "a" from clashing across tests, since the
     * runtime keys its references by id.
     */
    @BeforeMethod
    public void setUp() {
        runtime = new LocalActorRuntime();
    }

    private ActorRef newActor(String id) {
        return runtime.newActor(new ActorSpec(MyControllableActor.class, id));
    }

    /**
     * Looks the instance up on every call instead of caching it, so callers see the new object
     * after a move and null after termination.
     */
    private MyControllableActor actor(ActorRef ref) {
        return (MyControllableActor) runtime.getActor(ref);
    }

    @Test
    public void recordsMessagesInOrderAndTellsListeners() throws Exception {
        ActorRef ref = newActor("a");
        final List<Object> heard = new ArrayList<Object>();
        actor(ref).addMessageListener(new MessageListener() {
            @Override public void onMessage(Object payload, MessageContext context) {
                heard.add(payload);
            }
        });
        runtime.sendTo(ref, "one");
        runtime.sendTo(ref, "two");
        actor(ref).assertReceivedMessagesEventuallyEquals(Arrays.asList("one", "two"), 1000);
        assertEquals(heard, Arrays.asList("one", "two"));
    }

    @Test(expectedExceptions = AssertionError.class)
    public void assertReceivedMessagesFailsOnWrongList() throws Exception {
        ActorRef ref = newActor("a");
        runtime.sendTo(ref, "one");
        // Waiting only 20 ms makes the mismatch fail quickly with the AssertionError that the
        // annotation expects.
        actor(ref).assertReceivedMessagesEventuallyEquals(Arrays.asList("two"), 20);
    }

    @Test
    public void sendsToAnotherActorByRefAndById() {
        ActorRef a = newActor("a");
        ActorRef b = newActor("b");
        actor(a).sendTo(b, "by ref");
        actor(a).sendTo("b", "by id");
        assertEquals(actor(b).getReceivedMessages(), Arrays.asList("by ref", "by id"));
    }

    @Test
    public void publishReachesSubscriberUntilUnsubscribed() {
        ActorRef a = newActor("a");
        ActorRef b = newActor("b");
        actor(b).subscribeTo("news");
        actor(a).publishTo("news", "first");
        actor(b).unsubscribeTo("news");
        actor(a).publishTo("news", "second");
        assertEquals(actor(b).getReceivedMessages(), Arrays.asList("first"));
    }

    @Test
    public void createsAnotherActorAndLooksItUp() throws Exception {
        ActorRef a = newActor("a");
        ActorRef child = actor(a).newActor(new ActorSpec(MyControllableActor.class, "child"));
        assertSame(actor(a).lookupActor("child"), child);
        assertSame(actor(child).getSelf(), child);
        assertEquals(actor(child).getStatus(), Status.RUNNING);
    }

    @Test
    public void moveKeepsStateAndMessages() {
        ActorRef ref = newActor("a");
        MyControllableActor before = actor(ref);
        before.setToyState("toy");
        runtime.sendTo(ref, "kept");
        // move passes the PreSuspend return value of the old instance to the PostResume method of
        // a new instance under the same reference; the assertions expect the toy state and the
        // messages to survive.
        runtime.move(ref);
        MyControllableActor after = actor(ref);
        assertEquals(before.getStatus(), Status.SUSPENDED);
        assertEquals(after.getStatus(), Status.RUNNING);
        assertEquals(after.getToyState(), "toy");
        assertEquals(after.getReceivedMessages(), Arrays.asList("kept"));
        assertSame(after.getSelf(), ref);
    }

    @Test
    public void commitSuicideTerminatesTheActor() {
        MyControllableActor actor = actor(newActor("a"));
        actor.commitSuicide();
        assertEquals(actor.getStatus(), Status.TERMINATED);
        // Termination drops the id from the runtime's lookup table, so this lookup finds nothing.
        assertNull(actor.lookupActor("a"));
    }
}
