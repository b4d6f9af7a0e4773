// Stand-in for the provider's account and shop backend (not the real service): answers the app's
// requests in memory, in the same process, with no port. It answers unpaid: a new account has 0
// sang and no plan, invoices stay pending and it holds no redeem code. Nothing here grants sang or a
// plan; only test code may, by changing the public records below.
package stub.backend;

import android.util.Patterns;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SangBackend {
    public static final class Reply {
        public final int status;
        public final String body;

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public static final class User {
        public String id = UUID.randomUUID().toString();
        public String uuid = UUID.randomUUID().toString();
        public String username, password, email, nickname = "";
        public long sang, quotaBytes, usedBytes, expiresAt;
        public String planId = "";
        public Integer seats;
        public boolean autoRenew;
        public final List<JSONObject> ledger = new ArrayList<>();
        public final Map<String, String> invoiceKeys = new HashMap<>();
        public final List<String> purchaseKeys = new ArrayList<>();
    }

    public static final class Server {
        public String id, name, host;
        public int port;
        public boolean ready;

        public Server(String id, String name, String host, int port, boolean ready) {
            this.id = id; this.name = name; this.host = host; this.port = port; this.ready = ready;
        }
    }

    /** A redeem code: kind "plan" (planId, months) or "sang" (sang). */
    public static final class Code {
        public String kind, planId;
        public long sang;
        public int months;
        public boolean used;
    }

    public static final class Invoice {
        public String id, owner, chain, amount, sangPerUnit, address, status, uri;
        public long sangAmount, createdAt, expiresAt;
    }

    public static final Map<String, User> users = new LinkedHashMap<>(); // by username
    public static final Map<String, String> tokens = new HashMap<>(); // token -> username
    public static final Map<String, Code> codes = new HashMap<>(); // empty: it knows no code
    public static final Map<String, Invoice> invoices = new LinkedHashMap<>();
    public static final List<Server> servers = new ArrayList<>();
    static final long SESSION_SECONDS = 30L * 86400, MONTH_SECONDS = 30L * 86400, GB = 1_000_000_000L;

    static { reset(); }

    /** Back to a clean slate: no users, tokens, invoices or codes; the three servers. */
    public static synchronized void reset() {
        users.clear(); tokens.clear(); codes.clear(); invoices.clear(); servers.clear();
        servers.add(new Server("fra-1", "Frankfurt", "node1.example.net", 443, true));
        servers.add(new Server("ams-1", "Amsterdam", "node2.example.net", 8443, true));
        servers.add(new Server("hel-1", "Helsinki", "node3.example.net", 443, false));
    }

    public static synchronized Reply handle(String method, String path, String token, String body) {
        try {
            return route(method, path, token == null ? "" : token, body == null || body.isEmpty() ? "{}" : body);
        } catch (JSONException | NumberFormatException e) {
            return error(400, "bad_request");
        }
    }

    private static Reply route(String method, String fullPath, String token, String body) throws JSONException {
        int q = fullPath.indexOf('?');
        String path = q < 0 ? fullPath : fullPath.substring(0, q);
        Map<String, String> query = parseQuery(q < 0 ? "" : fullPath.substring(q + 1));
        String call = method + " " + path;
        switch (call) {
            case "POST /api/v1/signup": return signup(new JSONObject(body));
            case "POST /api/v1/login": return login(new JSONObject(body));
            case "GET /api/v1/servers": return ok(new JSONObject().put("servers", serversJson()));
            case "GET /api/v1/plans": return ok(catalog());
            case "GET /api/v1/plans/custom/quote": return quoteReply(query);
            case "GET /api/v1/currencies": return new Reply(200, currencies().toString());
            default: break;
        }
        User user = users.get(tokens.get(token));
        if (user == null) return error(401, "unauthorized");
        JSONObject in = new JSONObject(body);
        switch (call) {
            case "GET /api/v1/me":
                return ok(userJson(user).put("sessionExpiresAt", now() + SESSION_SECONDS));
            case "GET /api/v1/connection": return connection(user, query.get("server_id"));
            case "POST /api/v1/logout": tokens.remove(token); return ok(new JSONObject());
            case "GET /api/v1/payments/methods": return ok(new JSONObject().put("methods", methods()));
            case "POST /api/v1/payments/invoices": return createInvoice(user, in);
            case "GET /api/v1/payments/invoices": {
                JSONArray list = new JSONArray();
                List<Invoice> all = new ArrayList<>(invoices.values());
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (all.get(i).owner.equals(user.username)) list.put(invoiceJson(all.get(i)));
                }
                return new Reply(200, list.toString());
            }
            case "GET /api/v1/credits/ledger": {
                JSONArray list = new JSONArray();
                for (int i = user.ledger.size() - 1; i >= 0; i--) list.put(user.ledger.get(i));
                return new Reply(200, list.toString());
            }
            case "POST /api/v1/plans/purchase": return purchase(user, in);
            case "POST /api/v1/redeem": return redeem(user, in.optString("code"));
            default: break;
        }
        String prefix = "/api/v1/payments/invoices/";
        if (path.startsWith(prefix)) {
            String rest = path.substring(prefix.length());
            boolean cancel = rest.endsWith("/cancel") && method.equals("POST");
            Invoice invoice = invoices.get(cancel ? rest.substring(0, rest.length() - 7) : rest);
            if (invoice == null || !invoice.owner.equals(user.username)) return error(404, "not_found");
            if (cancel && invoice.status.equals("pending")) invoice.status = "rejected";
            if (cancel || method.equals("GET")) return ok(invoiceJson(invoice));
        }
        return error(404, "not_found");
    }

    // ---- accounts

    private static Reply signup(JSONObject in) throws JSONException {
        String username = in.optString("username").trim();
        String password = in.optString("password");
        String email = in.optString("email").trim();
        if (!username.matches("[A-Za-z0-9_.-]{3,64}")) return error(400, "invalid_username");
        if (password.length() < 12 || password.length() > 256) return error(400, "password_length");
        if (!email.isEmpty() && (email.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            return error(400, "invalid_email");
        }
        if (users.containsKey(username)) return error(409, "username_taken");
        User user = new User();
        user.username = username;
        user.password = password;
        user.email = email;
        users.put(username, user);
        return session(user);
    }

    private static Reply login(JSONObject in) throws JSONException {
        User user = users.get(in.optString("username").trim());
        if (user == null || !user.password.equals(in.optString("password"))) return error(401, "invalid_credentials");
        return session(user);
    }

    private static Reply session(User user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.username);
        return ok(new JSONObject().put("token", token).put("expiresIn", SESSION_SECONDS).put("user", userJson(user)));
    }

    private static JSONObject userJson(User u) throws JSONException {
        return new JSONObject().put("id", u.id).put("username", u.username).put("nickname", u.nickname)
            .put("sang", u.sang).put("quota_bytes", u.quotaBytes).put("used_bytes", u.usedBytes)
            .put("expires_at", u.expiresAt).put("email", u.email).put("auto_renew", u.autoRenew)
            .put("plan_id", u.planId).put("seats", u.seats == null ? JSONObject.NULL : u.seats);
    }

    private static JSONArray serversJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (Server s : servers) {
            list.put(new JSONObject().put("id", s.id).put("name", s.name).put("host", s.host)
                .put("port", s.port).put("ready", s.ready));
        }
        return list;
    }

    private static Reply connection(User user, String serverId) throws JSONException {
        Server server = null;
        for (Server s : servers) if (s.id.equals(serverId)) server = s;
        if (server == null) return error(404, "not_found");
        if (user.quotaBytes <= 0) return new Reply(403, "{}"); // no plan: plan required
        if (user.expiresAt <= now()) return error(403, "plan_expired");
        if (user.usedBytes >= user.quotaBytes) return error(403, "quota_exhausted");
        if (!server.ready) return error(503, "server_unavailable");
        String uri = "vless://" + user.uuid + "@" + server.host + ":" + server.port
            + "?security=tls&type=ws&sni=" + server.host + "#" + encode(server.name);
        return ok(new JSONObject().put("uri", uri).put("serverId", server.id));
    }

    // ---- catalog and quote

    private static JSONObject plan(String id, String name, long gb, int seats, long[][] prices) throws JSONException {
        JSONArray list = new JSONArray();
        for (long[] p : prices) {
            list.put(new JSONObject().put("months", p[0]).put("sang", p[1]).put("discountPct", p[2] / 1000.0));
        }
        return new JSONObject().put("id", id).put("name", name).put("quota_bytes", gb * GB)
            .put("seats", seats).put("prices", list);
    }

    private static JSONObject catalog() throws JSONException {
        JSONArray plans = new JSONArray()
            .put(plan("starter", "Starter", 20, 2, new long[][] {{1, 20, 0}, {3, 55, 83}, {12, 210, 125}}))
            .put(plan("pro", "Pro", 100, 5, new long[][] {{1, 80, 0}, {3, 216, 100}, {12, 768, 200}}));
        JSONObject custom = new JSONObject().put("enabled", true)
            .put("quotaGb", new JSONObject().put("min", 20).put("max", 500).put("step", 20))
            .put("seats", new JSONObject().put("min", 5).put("max", 15).put("included", 5))
            .put("months", new JSONArray().put(1).put(3).put(12))
            .put("discountsPct", new JSONObject().put("1", 0).put("3", 5).put("12", 7))
            .put("pricing", new JSONObject().put("sangPerStep", 5).put("cheapUpToGb", 80)
                .put("sangPerStepAfter", 4).put("sangPerExtraSeat", 3));
        return new JSONObject().put("plans", plans).put("custom", custom);
    }

    /** The quote from the catalog's custom pricing, or {"error":..} outside it. */
    private static JSONObject quote(int gb, int seats, int months) throws JSONException {
        JSONObject c = catalog().getJSONObject("custom");
        JSONObject g = c.getJSONObject("quotaGb"), s = c.getJSONObject("seats"), p = c.getJSONObject("pricing");
        int step = g.getInt("step");
        if (gb < g.getInt("min") || gb > g.getInt("max") || (gb - g.getInt("min")) % step != 0
            || seats < s.getInt("min") || seats > s.getInt("max")) {
            return new JSONObject().put("error", "invalid_custom_plan");
        }
        JSONObject discounts = c.getJSONObject("discountsPct");
        if (!discounts.has(String.valueOf(months))) return new JSONObject().put("error", "invalid_period");
        int cheap = Math.min(gb, p.getInt("cheapUpToGb"));
        long storage = cheap / step * p.getLong("sangPerStep") + (gb - cheap) / step * p.getLong("sangPerStepAfter");
        int extraSeats = Math.max(0, seats - s.getInt("included"));
        long seatSang = extraSeats * p.getLong("sangPerExtraSeat");
        long monthly = storage + seatSang, subtotal = monthly * months;
        double pct = discounts.getDouble(String.valueOf(months));
        long discount = (long) Math.floor(subtotal * pct / 100);
        return new JSONObject().put("quotaGb", gb).put("seats", seats).put("months", months)
            .put("storageSang", storage).put("extraSeats", extraSeats).put("seatSang", seatSang)
            .put("monthlySang", monthly).put("subtotalSang", subtotal).put("discountPct", pct)
            .put("discountSang", discount).put("totalSang", subtotal - discount).put("totalQuotaGb", gb * months);
    }

    private static Reply quoteReply(Map<String, String> query) throws JSONException {
        JSONObject quote = quote(Integer.parseInt(query.get("quota_gb")), Integer.parseInt(query.get("seats")),
            Integer.parseInt(query.get("months")));
        return quote.has("error") ? new Reply(400, quote.toString()) : ok(quote);
    }

    private static JSONArray currencies() throws JSONException {
        String[][] rows = {
            {"USD", "fiat", "US Dollar", "20"}, {"EUR", "fiat", "Euro", "22"},
            {"IRT", "fiat", "Iranian Toman", "0.0003"}, {"GBP", "fiat", "Pound Sterling", null},
            {"BTC", "crypto", "Bitcoin", "1200000"}, {"ETH", "crypto", "Ether", "60000"},
        };
        JSONArray list = new JSONArray();
        for (String[] r : rows) {
            list.put(new JSONObject().put("code", r[0]).put("kind", r[1]).put("name", r[2])
                .put("sangPerUnit", r[3] == null ? JSONObject.NULL : r[3]));
        }
        return list;
    }

    // ---- payments

    /** chain, name, sangPerUnit, decimals, uri scheme, address prefix */
    private static final String[][] METHODS = {
        {"BTC", "Bitcoin", "1200000", "8", "bitcoin", "bc1qexample"},
        {"ETH", "Ether", "60000", "18", "ethereum", "0xexample"},
        {"XMR", "Monero", "3000", "12", "monero", "4Example"},
        {"DOGE", "Dogecoin", "2", "8", "dogecoin", "DExample"},
        {"USDT_ERC20", "Tether (ERC-20)", "20", "6", "ethereum", "0xexample"},
    };
    static final long MIN_SANG = 10, MAX_SANG = 1_000_000;

    private static JSONArray methods() throws JSONException {
        JSONArray list = new JSONArray();
        for (String[] m : METHODS) {
            list.put(new JSONObject().put("chain", m[0]).put("name", m[1]).put("sangPerUnit", m[2])
                .put("minSang", MIN_SANG).put("maxSang", MAX_SANG));
        }
        return list;
    }

    private static Reply createInvoice(User user, JSONObject in) throws JSONException {
        String key = in.getString("idempotency_key");
        String known = user.invoiceKeys.get(key);
        if (known != null) return ok(invoiceJson(invoices.get(known)));
        String[] method = null;
        for (String[] m : METHODS) if (m[0].equals(in.getString("chain"))) method = m;
        if (method == null) return error(400, "payment_method_unavailable");
        long sang = in.getLong("sang_amount");
        if (sang < MIN_SANG || sang > MAX_SANG) return error(400, "payment_amount_range");
        Invoice invoice = new Invoice();
        invoice.id = UUID.randomUUID().toString();
        invoice.owner = user.username;
        invoice.chain = method[0];
        invoice.sangAmount = sang;
        invoice.sangPerUnit = method[2];
        invoice.amount = new BigDecimal(sang)
            .divide(new BigDecimal(method[2]), Integer.parseInt(method[3]), RoundingMode.UP).toPlainString();
        invoice.address = method[5] + invoice.id.replace("-", "");
        invoice.uri = method[4] + ":" + invoice.address + "?amount=" + invoice.amount;
        invoice.status = "pending";
        invoice.createdAt = now();
        invoice.expiresAt = invoice.createdAt + 3600;
        invoices.put(invoice.id, invoice);
        user.invoiceKeys.put(key, invoice.id);
        return ok(invoiceJson(invoice));
    }

    private static JSONObject invoiceJson(Invoice i) throws JSONException {
        return new JSONObject().put("id", i.id).put("chain", i.chain).put("sangAmount", i.sangAmount)
            .put("amount", i.amount).put("sangPerUnit", i.sangPerUnit).put("address", i.address)
            .put("status", i.status).put("createdAt", i.createdAt).put("expiresAt", i.expiresAt).put("uri", i.uri);
    }

    // ---- purchase and redeem

    private static Reply purchase(User user, JSONObject in) throws JSONException {
        String key = in.getString("idempotency_key");
        if (user.purchaseKeys.contains(key)) return ok(userJson(user));
        String planId = in.getString("plan_id");
        int months = in.getInt("months");
        long price = -1, quotaBytes;
        Integer seats;
        String reason;
        if (planId.equals("custom")) {
            JSONObject quote = quote(in.getInt("quota_gb"), in.getInt("seats"), months);
            if (quote.has("error")) return new Reply(400, quote.toString());
            price = quote.getLong("totalSang");
            quotaBytes = quote.getLong("totalQuotaGb") * GB;
            seats = quote.getInt("seats");
            reason = "custom:" + quote.getInt("quotaGb") + ":" + seats + ":" + months;
        } else {
            JSONObject plan = findPlan(planId);
            if (plan == null) return error(404, "not_found");
            JSONArray prices = plan.getJSONArray("prices");
            for (int i = 0; i < prices.length(); i++) {
                if (prices.getJSONObject(i).getInt("months") == months) price = prices.getJSONObject(i).getLong("sang");
            }
            if (price <= 0) return error(400, "invalid_period");
            quotaBytes = plan.getLong("quota_bytes") * months;
            seats = plan.getInt("seats");
            reason = "plan:" + planId + ":" + months;
        }
        if (user.planId.equals(planId) && user.expiresAt > now()) return error(409, "active_plan");
        if (user.sang < price) return error(402, "insufficient_sang");
        user.sang -= price;
        user.ledger.add(new JSONObject().put("delta", -price).put("balance", user.sang)
            .put("reason", reason).put("created_at", now()));
        startPlan(user, planId, months, quotaBytes, seats);
        user.autoRenew = in.optBoolean("auto_renew");
        user.purchaseKeys.add(key);
        return ok(userJson(user));
    }

    private static Reply redeem(User user, String text) throws JSONException {
        Code code = codes.get(text.trim());
        if (code == null) return error(404, "invalid_code");
        if (code.used) return error(409, "code_used");
        JSONObject redeemed = new JSONObject().put("kind", code.kind);
        if (code.kind.equals("plan")) {
            JSONObject plan = findPlan(code.planId);
            if (plan == null) return error(400, "code_unavailable");
            startPlan(user, code.planId, code.months, plan.getLong("quota_bytes") * code.months, plan.getInt("seats"));
            redeemed.put("months", code.months).put("planName", plan.getString("name"));
        } else {
            user.sang += code.sang;
            user.ledger.add(new JSONObject().put("delta", code.sang).put("balance", user.sang)
                .put("reason", "redeem_code").put("created_at", now()));
            redeemed.put("sang", code.sang);
        }
        code.used = true;
        return ok(userJson(user).put("redeemed", redeemed));
    }

    private static void startPlan(User user, String planId, int months, long quotaBytes, Integer seats) {
        user.planId = planId;
        user.quotaBytes = quotaBytes;
        user.usedBytes = 0;
        user.seats = seats;
        user.expiresAt = now() + months * MONTH_SECONDS;
    }

    private static JSONObject findPlan(String id) throws JSONException {
        JSONArray plans = catalog().getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("id").equals(id)) return plans.getJSONObject(i);
        }
        return null;
    }

    // ---- helpers

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Reply ok(JSONObject json) {
        return new Reply(200, json.toString());
    }

    private static Reply error(int status, String code) {
        return new Reply(status, "{\"error\":\"" + code + "\"}");
    }
}
