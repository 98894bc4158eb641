/*
 * Stand-in for the broker's auth-center gateway (https://t.broker.example), which can't be had here.
 * It serves ApiPaths' loginPath, applyPath and verifyTokenPath on 127.0.0.1 with real rules: accounts
 * from accounts.json beside it, the trade password check, a lock after three wrong passwords in a row
 * (AUTH200006), signed SMS code requests (the code is printed, not sent) and checks, and for a checked
 * code a fresh TOTP seed, handed over as an activation code in the OTP stand-in's format.
 * Start: mvn -B -q test-compile exec:java -Dexec.args=PORT (see README).
 */
package gateway;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStub {
    /** The passwords the app opens activation codes with. */
    private static final String PIN = "171986";
    private static final String ACTIVATION_PASSWORD = "123456";
    private static final int MAX_WRONG_PASSWORDS = 3;

    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final Map<String, Integer> wrongPasswords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> seeds = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PrintStream out;
    private final HttpServer server;

    public GatewayStub(int port, PrintStream out) throws IOException {
        this.out = out;
        try (InputStreamReader reader = new InputStreamReader(
                GatewayStub.class.getResourceAsStream("accounts.json"), StandardCharsets.UTF_8)) {
            for (JsonElement account : JsonParser.parseReader(reader).getAsJsonArray()) {
                accounts.put(account.getAsJsonObject().get("accountNo").getAsString(), account.getAsJsonObject());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gw1/auth-center/login/accountLogin", exchange -> answer(exchange, false, this::login));
        server.createContext("/gw1/auth-center/authenticator/apply", exchange -> answer(exchange, true, this::apply));
        server.createContext("/gw1/auth-center/authenticator/verifyToken", exchange -> answer(exchange, true, this::verifyToken));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        GatewayStub stub = new GatewayStub(Integer.parseInt(args[0]), System.out);
        System.out.println("Gateway stand-in on http://127.0.0.1:" + stub.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean signed, Function<JsonObject, JsonObject> route) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject answer;
        String signature = exchange.getRequestHeaders().getFirst("SIGNATURE");
        if (signed && !md5(body + exchange.getRequestHeaders().getFirst("TIMESTAMP")).equals(signature)) {
            answer = failure("AUTH200003", "请求签名校验失败");
        } else {
            try {
                answer = route.apply(JsonParser.parseString(body).getAsJsonObject());
            } catch (RuntimeException e) {
                answer = failure("AUTH200001", "请求参数错误");
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().add("Server-Time", String.valueOf(System.currentTimeMillis()));
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject login(JsonObject request) {
        String accountNo = request.get("accountNo").getAsString();
        JsonObject account = accounts.get(accountNo);
        if (account == null) {
            return failure("AUTH200004", "交易账户不存在");
        }
        int wrong = wrongPasswords.getOrDefault(accountNo, 0);
        if (wrong < MAX_WRONG_PASSWORDS && !account.get("tradePwd").getAsString().equals(request.get("tradePwd").getAsString())) {
            wrongPasswords.put(accountNo, ++wrong);
            if (wrong < MAX_WRONG_PASSWORDS) {
                return failure("AUTH200005", "交易密码错误，还可尝试" + (MAX_WRONG_PASSWORDS - wrong) + "次");
            }
        }
        if (wrong >= MAX_WRONG_PASSWORDS) {
            return failure("AUTH200006", "交易密码已锁定，请先解锁");
        }
        wrongPasswords.remove(accountNo);
        String session = UUID.randomUUID().toString();
        sessions.put(accountNo, session);

        JsonObject tradeAccount = new JsonObject();
        for (String key : new String[]{"accountNo", "acctName", "acctType", "acctTypeName", "aeCode", "marginMax", "mobcountry", "mobile"}) {
            tradeAccount.add(key, account.get(key));
        }
        tradeAccount.addProperty("session", session);
        JsonArray accountList = new JsonArray();
        accountList.add(tradeAccount);
        JsonObject extend = new JsonObject();
        extend.add("accountList", accountList);
        JsonObject user = new JsonObject();
        user.addProperty("session", session);
        user.addProperty("phone", masked(account));
        user.add("extend", extend);
        return success(user);
    }

    private JsonObject apply(JsonObject request) {
        String accountNo = request.get("accountNo").getAsString();
        if (!sessions.containsKey(accountNo)) {
            return failure("AUTH200029", "请先登录交易账户");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(accountNo, code);
        out.println("SMS code " + accountNo + " " + code);
        return success(new JsonPrimitive(masked(accounts.get(accountNo))));
    }

    private JsonObject verifyToken(JsonObject request) {
        String accountNo = request.get("accountNo").getAsString();
        String code = smsCodes.get(accountNo);
        if (code == null || !code.equals(request.get("authzCode").getAsString())) {
            return failure("AUTH200010", "短信验证码错误或已失效");
        }
        smsCodes.remove(accountNo);
        byte[] seed = new byte[20];
        random.nextBytes(seed);
        seeds.put(accountNo, seed);
        out.println("Token seed " + accountNo + " " + String.format("%040x", new BigInteger(1, seed)));
        JsonObject result = new JsonObject();
        result.addProperty("tokenActivecode", activationCode(seed));
        return success(result);
    }

    /** The OTP stand-in's format: "FT1" + hex(salt | seed XOR k | HMAC-SHA256 of both, 8 bytes). */
    private String activationCode(byte[] seed) {
        try {
            byte[] data = new byte[8 + seed.length + 8];
            random.nextBytes(data);
            MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
            sha512.update(data, 0, 8);
            byte[] k = sha512.digest((PIN + "\0" + ACTIVATION_PASSWORD).getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < seed.length; i++) {
                data[8 + i] = (byte) (seed[i] ^ k[i]);
            }
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(Arrays.copyOfRange(k, 32, 64), "HmacSHA256"));
            hmac.update(data, 0, 8 + seed.length);
            System.arraycopy(hmac.doFinal(), 0, data, 8 + seed.length, 8);
            return "FT1" + String.format("%0" + data.length * 2 + "x", new BigInteger(1, data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String masked(JsonObject account) {
        String mobile = account.get("mobile").getAsString();
        return mobile.substring(0, 3) + "****" + mobile.substring(mobile.length() - 4);
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject success(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("result", result);
        return answer;
    }

    private static JsonObject failure(String errorCode, String errorMsg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("errorMsg", errorMsg);
        return answer;
    }
}
