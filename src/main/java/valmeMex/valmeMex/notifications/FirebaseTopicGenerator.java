package valmeMex.valmeMex.notifications;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Builds the messaging topic names of apps: <code>app-&lt;guid&gt;-&lt;type&gt;</code>, e.g.
 * <code>app-00000000-0000-0000-0000-000000000000-ui</code>. The guid is lower-cased and any
 * character outside the topic alphabet [a-zA-Z0-9-_.~%] is percent-encoded.
 */
public class FirebaseTopicGenerator {

    private static final String TOPIC_PREFIX = "app-";

    private FirebaseTopicGenerator() {
    }

    public static String convertAppGuidToTopic(String appGuid, NotificationType type) {
        // Lower-casing with Locale.ROOT gives the same topic whatever the device language, so
        // subscribing and unsubscribing build identical names.
        return TOPIC_PREFIX + encode(appGuid.toLowerCase(Locale.ROOT)) + "-" + type.getTopicSuffix();
    }

    /**
     * @return the topics of every notification type for the app
     */
    public static List<String> getTopicsForAppGuid(String appGuid) {
        List<String> topics = new ArrayList<>();
        // Gives one topic per NotificationType in declaration order, e.g. app-<guid>-ui and then
        // app-<guid>-data.
        for (NotificationType type : NotificationType.values()) {
            topics.add(convertAppGuidToTopic(appGuid, type));
        }
        return topics;
    }

    public static Collection<String> convertAppGuidsToTopics(Collection<String> appGuids) {
        List<String> topics = new ArrayList<>();
        for (String appGuid : appGuids) {
            // Every guid adds one topic per type, and a duplicate guid adds its topics again.
            topics.addAll(getTopicsForAppGuid(appGuid));
        }
        return topics;
    }

    private static String encode(String value) {
        try {
            // URLEncoder leaves only [a-zA-Z0-9.-*_] and '+' (for a space) unencoded; the last two
            // are not allowed in a topic.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }
}
