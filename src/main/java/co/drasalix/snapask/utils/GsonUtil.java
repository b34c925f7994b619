package co.drasalix.snapask.utils;

import com.google.gson.Gson;

/**
 * One shared Gson; the models name their fields as the JSON does, so no naming policy is set.
 */
public class GsonUtil {

    private static final Gson sGson = new Gson();

    public static Gson getInstance() {
        return sGson;
    }
}
