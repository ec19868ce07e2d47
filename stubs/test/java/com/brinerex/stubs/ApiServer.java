// Stand-in for the app's HTTPS server API (stubs/): one in-memory server on 127.0.0.1:443 for every API host name.
package com.brinerex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the calls the app makes: sign-up with an SMS code, profile, plan, texts and callable
 * numbers. Requests other than sign-up need a known "Auth-Key" header. Errors are a 4xx status with
 * {"message": {"en": text, "sr": text}}.
 */
public class ApiServer {
    /** Where the running server is kept, so a second class loader (a new Robolectric sandbox) can free the port. */
    private static final String SERVER_PROPERTY = "stub.api.server";
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Allowed countries: label, dialling code, mobile country code, ISO alpha-3, SIM country code. */
    private static final String[][] COUNTRIES = {
            {"Srbija", "381", "220", "SRB", "rs"},
            {"Crna Gora", "382", "297", "MNE", "me"},
            {"Hrvatska", "385", "219", "HRV", "hr"},
            {"Bosna i Hercegovina", "387", "218", "BIH", "ba"},
            {"Severna Makedonija", "389", "294", "MKD", "mk"},
    };

    /** Store product id -> the balance it buys. */
    private static final Map<String, Plan> PLANS = new HashMap<>();
    private static final Plan BONUS = new Plan("bonus", 5, 5, 30);

    static {
        PLANS.put("plan_small", new Plan("Small", 100, 100, 30));
        PLANS.put("plan_medium", new Plan("Medium", 300, -1, 30));
        PLANS.put("plan_large", new Plan("Large", 600, -1, 30));
    }

    private static ApiServer instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByKey = new HashMap<>();
    private final List<Text> texts = new ArrayList<>();
    private final Set<String> purchaseTokens = new HashSet<>();
    private long nextTextId = 1;
    private int failNext;

    public static synchronized ApiServer start() {
        if (instance == null) {
            try {
                instance = new ApiServer();
            } catch (Exception e) {
                throw new IllegalStateException("The API stand-in did not start", e);
            }
        }
        return instance;
    }

    private ApiServer() throws Exception {
        Object old = System.getProperties().get(SERVER_PROPERTY);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
        }

        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        System.getProperties().put(SERVER_PROPERTY, server);
    }

    public synchronized void reset() {
        codes.clear();
        lastSms.clear();
        users.clear();
        usersByKey.clear();
        texts.clear();
        purchaseTokens.clear();
        nextTextId = 1;
        failNext = 0;
    }

    /** The last SMS sent to that number, or null. */
    public synchronized String lastSmsTo(String msisdn) {
        return lastSms.get(msisdn);
    }

    /** Signs the number up as signup/new and signup/activate would; returns {authKey, sipPass}. */
    public synchronized String[] signUp(String msisdn) {
        User user = signIn(msisdn);
        return new String[] {user.authKey, user.sipPass};
    }

    /** The next request is answered with this status and nothing else is done for it. */
    public synchronized void failNext(int status) {
        failNext = status;
    }

    /** Another phone sends a text, as its sms/out would. */
    public synchronized void textFrom(String from, String to, String text) {
        try {
            sendTexts(from, text, new JSONArray().put(to));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What profile/tokens stored for the user, or null. */
    public synchronized JSONObject tokensOf(String msisdn) {
        User user = users.get(msisdn);
        return user == null ? null : user.tokens;
    }

    /** What profile/info stored for the user, or null. */
    public synchronized JSONObject infoOf(String msisdn) {
        User user = users.get(msisdn);
        return user == null ? null : user.info;
    }

    private synchronized void handle(HttpExchange exchange) {
        int status = 200;
        Object body;
        try {
            if (failNext != 0) {
                status = failNext;
                failNext = 0;
                body = message("Server error", "Greška na serveru");
            } else {
                body = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        readBody(exchange), exchange.getRequestHeaders().getFirst("Auth-Key"));
            }
        } catch (ApiError e) {
            status = e.status;
            body = message(e.en, e.sr);
        } catch (Exception e) {
            status = 500;
            body = message("Server error", "Greška na serveru");
        }

        try {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private Object route(String method, String path, JSONObject in, String authKey) throws JSONException {
        switch (method + " " + path) {
            case "GET /api/signup/countries":
                JSONArray countries = new JSONArray();
                for (String[] country : COUNTRIES) {
                    JSONArray item = new JSONArray();
                    for (String value : country) {
                        item.put(value);
                    }
                    countries.put(item);
                }
                return countries;
            case "POST /api/signup/new":
                return signupNew(in.optString("MSISDN"));
            case "POST /api/signup/activate":
                return activate(in.optString("MSISDN"), in.optString("code"));
            default:
                break;
        }

        User user = authKey == null ? null : usersByKey.get(authKey);
        if (user == null) {
            throw new ApiError(401, "Please sign in again", "Prijavite se ponovo");
        }

        switch (method + " " + path) {
            case "GET /api/profile/config":
                return new JSONObject().put("sip", new JSONObject()
                        .put("hosts", new JSONArray().put("sip2.calling-service.example").put("sip3.calling-service.example"))
                        .put("ports", new JSONArray().put(443).put(5061))
                        .put("transport", "tls"));
            case "POST /api/profile/bonus":
                String friend = normalize(in.optString("code"), user.msisdn);
                if (friend.equals(user.msisdn) || !users.containsKey(friend)) {
                    throw new ApiError(400, "That number is not a friend's number", "Taj broj nije broj prijatelja");
                }
                user.balances.add(BONUS.balance());
                return planStatus(user);
            case "GET /api/plan/status":
                return planStatus(user);
            case "POST /api/plan/new":
                Plan plan = PLANS.get(in.optString("productId"));
                String token = in.optString("purchaseToken");
                if (plan == null || token.isEmpty()) {
                    throw new ApiError(400, "Unknown plan", "Nepoznat paket");
                }
                // A purchase sent again adds nothing.
                if (purchaseTokens.add(token)) {
                    user.balances.add(plan.balance());
                }
                return planStatus(user);
            case "POST /api/profile/info":
                user.info = in;
                return new JSONObject();
            case "POST /api/profile/tokens":
                user.tokens = in;
                return new JSONObject();
            case "POST /api/calling/callable":
                JSONObject callable = new JSONObject();
                JSONArray numbers = in.optJSONArray("msisdns");
                for (int i = 0; numbers != null && i < numbers.length(); i++) {
                    String number = numbers.optString(i);
                    callable.put(number, users.containsKey(normalize(number, user.msisdn)) ? 1 : 0);
                }
                return callable;
            case "POST /api/sms/out":
                return sendTexts(user.msisdn, in.optString("Txt"), in.optJSONArray("To"));
            case "GET /api/sms/in/all":
                return texts(user.msisdn, true, 0);
            case "GET /api/sms/out/all":
                return texts(user.msisdn, false, 0);
            case "GET /api/profile/email":
                return new JSONObject().put("email", user.email);
            case "POST /api/profile/email":
                String email = in.optString("email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw new ApiError(400, "Invalid email address", "Neispravna adresa e-pošte");
                }
                user.email = email;
                return new JSONObject().put("email", email);
            case "DELETE /api/profile/email":
                user.email = null;
                return new JSONObject();
            case "POST /api/profile/delete":
                if (!"1".equals(in.optString("confirm"))) {
                    throw new ApiError(400, "Deletion not confirmed", "Brisanje nije potvrđeno");
                }
                users.remove(user.msisdn);
                usersByKey.remove(user.authKey);
                return new JSONObject();
            default:
                break;
        }

        if ("GET".equals(method) && path.startsWith("/api/sms/in/")) {
            try {
                return texts(user.msisdn, true, Long.parseLong(path.substring("/api/sms/in/".length())));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Invalid message id", "Neispravan broj poruke");
            }
        }
        throw new ApiError(404, "Not found", "Nije pronađeno");
    }

    private JSONObject signupNew(String msisdn) {
        if (dialCode(msisdn) == null) {
            throw new ApiError(400, "Invalid phone number", "Neispravan broj telefona");
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(msisdn, code);
        lastSms.put(msisdn, "Your code: " + code + "\n");
        return new JSONObject();
    }

    private JSONObject activate(String msisdn, String code) throws JSONException {
        if (code.isEmpty() || !code.equals(codes.get(msisdn))) {
            throw new ApiError(400, "Wrong code", "Pogrešan kod");
        }
        codes.remove(msisdn);
        boolean newUser = !users.containsKey(msisdn);
        User user = signIn(msisdn);
        return new JSONObject().put("AuthKey", user.authKey).put("SipPass", user.sipPass).put("newuser", newUser ? 1 : 0);
    }

    /** Each sign-in gives the number new credentials; the old key stops working. */
    private User signIn(String msisdn) {
        User user = users.get(msisdn);
        if (user == null) {
            user = new User(msisdn);
            users.put(msisdn, user);
        } else {
            usersByKey.remove(user.authKey);
        }
        user.authKey = randomString(32);
        user.sipPass = randomString(12);
        usersByKey.put(user.authKey, user);
        return user;
    }

    private JSONObject planStatus(User user) throws JSONException {
        Date now = new Date();
        Date expires = null;
        int seconds = 0;
        int sms = 0;
        JSONArray balances = new JSONArray();
        for (Balance balance : user.balances) {
            if (balance.expires.before(now)) {
                continue;
            }
            seconds += balance.seconds;
            sms = sms == -1 || balance.sms == -1 ? -1 : sms + balance.sms;
            if (expires == null || balance.expires.after(expires)) {
                expires = balance.expires;
            }
            balances.put(new JSONObject().put("N", balance.name).put("V", duration(balance.seconds))
                    .put("S", balance.sms).put("E", format(balance.expires)));
        }
        return new JSONObject().put("MSISDN", "+" + user.msisdn).put("VoiceMinutes", duration(seconds))
                .put("SMS", sms).put("Expires", expires == null ? null : format(expires)).put("Balances", balances);
    }

    /** Takes each recipient that is a number of an allowed country; one signed up gets it as an incoming text. */
    private JSONObject sendTexts(String from, String message, JSONArray to) throws JSONException {
        if (message.isEmpty() || to == null || to.length() == 0) {
            throw new ApiError(400, "Empty message", "Prazna poruka");
        }
        JSONObject out = new JSONObject();
        for (int i = 0; i < to.length(); i++) {
            String number = to.optString(i);
            if (dialCode(number) == null) {
                continue;
            }
            Text text = new Text(nextTextId++, from, number, message, users.containsKey(number));
            texts.add(text);
            out.put(number, new JSONObject().put("id", String.valueOf(text.id)).put("timestamp", text.time.getTime() / 1000));
        }
        return out;
    }

    /** Incoming texts after the given id, or all outgoing ones. */
    private JSONArray texts(String msisdn, boolean incoming, long afterId) throws JSONException {
        JSONArray out = new JSONArray();
        for (Text text : texts) {
            if (incoming ? text.delivered && text.to.equals(msisdn) && text.id > afterId : text.from.equals(msisdn)) {
                out.put(new JSONObject().put("MessageID", String.valueOf(text.id)).put("From", text.from)
                        .put("To", text.to).put("Message", text.message).put("Time", format(text.time)));
            }
        }
        return out;
    }

    /** The dialling code of an allowed country that the number starts with, followed by 6 to 12 digits; else null. */
    private static String dialCode(String msisdn) {
        for (String[] country : COUNTRIES) {
            if (msisdn.matches(country[1] + "\\d{6,12}")) {
                return country[1];
            }
        }
        return null;
    }

    /** A number as a contact holds it ("+381 64...", "00381...", "064...") in the caller's international form. */
    private static String normalize(String number, String caller) {
        String digits = number.replaceAll("\\D", "");
        if (number.trim().startsWith("+")) {
            return digits;
        } else if (digits.startsWith("00")) {
            return digits.substring(2);
        } else if (digits.startsWith("0")) {
            String code = dialCode(caller);
            return (code == null ? "" : code) + digits.substring(1);
        }
        return digits;
    }

    private static JSONObject message(String en, String sr) {
        try {
            return new JSONObject().put("message", new JSONObject().put("en", en).put("sr", sr));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        try {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiError(400, "Invalid request", "Neispravan zahtev");
        }
    }

    private String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("CET"));
        return format.format(date);
    }

    private static String duration(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final String en;
        final String sr;

        ApiError(int status, String en, String sr) {
            super(en);
            this.status = status;
            this.en = en;
            this.sr = sr;
        }
    }

    private static class Plan {
        final String name;
        final int minutes;
        final int sms;
        final int days;

        Plan(String name, int minutes, int sms, int days) {
            this.name = name;
            this.minutes = minutes;
            this.sms = sms;
            this.days = days;
        }

        Balance balance() {
            return new Balance(name, minutes * 60, sms, new Date(new Date().getTime() + days * DAY));
        }
    }

    private static class Balance {
        final String name;
        final int seconds;
        final int sms;
        final Date expires;

        Balance(String name, int seconds, int sms, Date expires) {
            this.name = name;
            this.seconds = seconds;
            this.sms = sms;
            this.expires = expires;
        }
    }

    private static class User {
        final String msisdn;
        final List<Balance> balances = new ArrayList<>();
        String authKey;
        String sipPass;
        String email;
        JSONObject info;
        JSONObject tokens;

        User(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private static class Text {
        final long id;
        final String from;
        final String to;
        final String message;
        final boolean delivered;
        final Date time = new Date();

        Text(long id, String from, String to, String message, boolean delivered) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.message = message;
            this.delivered = delivered;
        }
    }
}
