// Stand-in for Firebase's topic subscription step: applied to the set of topics that the client
// holds, mode 0 subscribes to the topic and mode 1 unsubscribes from it.
package messaging;

import java.util.Set;
import java.util.function.Function;

public final class TopicSubscriber implements Function<Object, Object> {
    public final String topic;
    public final int mode;

    public TopicSubscriber(String topic, int mode) {
        this.topic = topic;
        this.mode = mode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object apply(Object topics) {
        if (mode == 0) {
            ((Set<String>) topics).add(topic);
        } else {
            ((Set<String>) topics).remove(topic);
        }
        return null;
    }
}
