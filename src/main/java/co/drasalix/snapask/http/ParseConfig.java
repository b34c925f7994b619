package co.drasalix.snapask.http;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The Parse push channels this process subscribes to. ParseUtils adds the location channel and
 * subscribes to every channel held here; a set, so repeated resubscribes add no duplicates.
 */
public class ParseConfig {
    private static final ParseConfig sInstance = new ParseConfig();

    private final Set<String> mChannels = new LinkedHashSet<>();

    public static ParseConfig getInstance() {
        return sInstance;
    }

    public static void addChannel(String channel) {
        sInstance.mChannels.add(channel);
    }

    public Set<String> getChannels() {
        return mChannels;
    }
}
