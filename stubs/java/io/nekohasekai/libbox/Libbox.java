// Stand-in for the engine library (see README): the static calls the app makes.
package io.nekohasekai.libbox;

import go.Seq;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Libbox {
    static {
        Seq.touch();
    }

    private Libbox() {}

    public static void touch() {}

    /**
     * Does nothing here; the real library's setup records these paths and creates the working and
     * temporary directories.
     */
    public static void setup(SetupOptions options) throws Exception {}

    /** Throws on a config the engine cannot use: not JSON, no outbounds or route, unknown tags. */
    public static void checkConfig(String content) throws Exception {
        // Only these few checks run in this stub; the real library decodes the whole config and
        // builds the service from it, refusing much that this passes.
        JSONObject config;
        try {
            config = new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            throw new Exception("decode config: " + e.getMessage());
        }
        Set<String> tags = new HashSet<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("missing outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if (outbound.optString("type").isEmpty()) throw new Exception("outbound[" + i + "]: missing type");
            if (!tags.add(outbound.optString("tag"))) throw new Exception("duplicate outbound tag");
        }
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            if (inbounds.getJSONObject(i).optString("type").isEmpty()) throw new Exception("inbound[" + i + "]: missing type");
        }
        JSONObject route = config.optJSONObject("route");
        if (route == null) throw new Exception("missing route");
        JSONArray rules = route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.optString("action", "route").equals("route") && !tags.contains(rule.optString("outbound")))
                throw new Exception("route rule[" + i + "]: outbound not found: " + rule.optString("outbound"));
        }
    }

    /** Hands the request to the provider's backend stand-in (stub.backend.SangBackend). */
    public static SangAPIResult sangAPIRequest(String method, String path, String token, String body, SangAPIPlatform platform) throws Exception {
        stub.backend.SangBackend.Reply reply = stub.backend.SangBackend.handle(method, path, token, body);
        SangAPIResult result = new SangAPIResult();
        result.setStatus(reply.status);
        result.setBody(reply.body == null ? "" : reply.body);
        return result;
    }
}
