/*
 * Creates two actors of the same controllable class in a LocalActorRuntime, subscribes the
 * receiver to a topic, and has the sender reach it three ways: by reference, by id and through the
 * topic. The runtime calls onMessage directly on the calling thread. The checks confirm the order
 * of the three messages and then poll separately for the topic message.
 */
package monterey.example;

import com.google.common.base.Supplier;

import java.util.Arrays;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.LocalActorRuntime;
import monterey.actor.TestActors.MyControllableActor;
import monterey.test.TestListener;
import monterey.test.TestUtils;
import monterey.test.leaklistener.CloudsoftTestFixture;

import org.testng.annotations.Listeners;
import org.testng.annotations.Test;

/**
 * Shows the library in a TestNG test: two actors in the stand-in runtime exchange messages, while
 * the fixture checks for leaked threads and the listener logs the test.
 */
@Listeners(TestListener.class)
public class Example extends CloudsoftTestFixture {

    @Test
    public void actorsExchangeMessages() throws Exception {
        LocalActorRuntime runtime = new LocalActorRuntime();
        ActorRef senderRef = runtime.newActor(new ActorSpec(MyControllableActor.class, "sender"));
        ActorRef receiverRef = runtime.newActor(new ActorSpec(MyControllableActor.class, "receiver"));
        MyControllableActor sender = (MyControllableActor) runtime.getActor(senderRef);
        final MyControllableActor receiver = (MyControllableActor) runtime.getActor(receiverRef);

        // The subscription has to exist before publishTo, because the runtime sends only to the
        // topic's subscribers at the moment of publishing.
        receiver.subscribeTo("news");
        sender.sendTo(receiverRef, "hello");
        sender.sendTo("receiver", "world");
        sender.publishTo("news", "headline");

        // The expected list fixes the order of arrival: by reference, then by id, then through the
        // topic.
        receiver.assertReceivedMessagesEventuallyEquals(Arrays.asList("hello", "world", "headline"), 5000);
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                return receiver.getReceivedMessages().contains("headline");
            }
        }, 5000);
    }
}
