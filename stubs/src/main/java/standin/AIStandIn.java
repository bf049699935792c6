// Stand-in for the outside services that the plugin calls, on loopback only: Ollama
// (POST /api/generate), Gemini (POST /v1beta/models/{model}:generateContent) and a Discord webhook
// (POST /api/webhooks/...) over HTTP on 127.0.0.1:11434, and OpenAI (POST /v1/chat/completions)
// over HTTPS on 127.0.0.1:443 for api.openai.com, with a self-signed certificate that keytool makes.
// Its answers are computed from each request by plain rules: a moderation prompt gets a verdict from
// the insults in the message checked, a technical prompt an action from its verb, a question an
// answer built from it. A missing API key gets the HTTP error that the real service gives.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AIStandIn {
    private static final String PASSWORD = "changeit";
    private static final List<String> INSULTS = List.of("idiot", "stupid", "dumb", "loser", "moron", "trash", "noob");

    /** The content of every webhook post received, in order. */
    public final List<String> webhookPosts = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private HttpsServer https;

    /** Uses (and first makes, if missing) the keystore that the JVMs take as trust store. */
    public static void main(String[] args) throws Exception {
        new AIStandIn().start(new File(System.getProperty("javax.net.ssl.trustStore", "standin.p12")));
    }

    public void start(File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "api.openai.com",
                    "-keyalg", "RSA", "-dname", "CN=api.openai.com", "-ext", "SAN=dns:api.openai.com", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool could not make " + keystore);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/v1/chat/completions", this::openAI);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 11434), 0);
        http.createContext("/", this::route);
        http.start();
        System.out.println("[AI stand-in] Ollama, Gemini and Discord on http://127.0.0.1:11434, OpenAI on https://127.0.0.1:443");
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/generate")) ollama(exchange);
        else if (path.startsWith("/v1beta/models/") && path.endsWith(":generateContent")) gemini(exchange);
        else if (path.startsWith("/api/webhooks/")) {
            String content = body(exchange).get("content").getAsString();
            webhookPosts.add(content);
            System.out.println("[Discord stand-in] " + content);
            send(exchange, 204, "");
        } else if (path.equals("/")) send(exchange, 200, "Ollama is running");
        else send(exchange, 404, "404 page not found");
    }

    private void ollama(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        JsonObject response = new JsonObject();
        response.addProperty("model", request.get("model").getAsString());
        response.addProperty("response", reply("Ollama", request.get("system").getAsString(), request.get("prompt").getAsString()));
        response.addProperty("done", true);
        // One JSON object is sent whatever the request's stream flag says, while Ollama streams by
        // default unless stream is false.
        send(exchange, 200, response.toString());
    }

    private void gemini(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        String query = exchange.getRequestURI().getQuery();
        // Any non-empty key query parameter passes here. Gemini checks the key itself and also
        // accepts it in an x-goog-api-key header, which this refuses.
        if (query == null || !query.matches(".*key=[^&]+.*")) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\",\"status\":\"INVALID_ARGUMENT\"}}");
            return;
        }
        // Only the first part of the system instruction and of the first content is read, while
        // Gemini uses every turn and part.
        String text = reply("Gemini", firstText(request.getAsJsonObject("systemInstruction")),
                firstText(request.getAsJsonArray("contents").get(0).getAsJsonObject()));
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonObject content = new JsonObject();
        content.add("parts", array(part));
        content.addProperty("role", "model");
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        candidate.addProperty("finishReason", "STOP");
        JsonObject response = new JsonObject();
        response.add("candidates", array(candidate));
        send(exchange, 200, response.toString());
    }

    private void openAI(HttpExchange exchange) throws IOException {
        JsonObject request = body(exchange);
        // Any non-blank Bearer token passes here, while OpenAI rejects keys it does not know with
        // the same 401 status.
        if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).matches("Bearer \\S+")) {
            send(exchange, 401, "{\"error\":{\"message\":\"You didn't provide an API key.\",\"type\":\"invalid_request_error\"}}");
            return;
        }
        String system = "", user = "";
        // The last non-system message alone becomes the question, while OpenAI reads the whole
        // conversation.
        for (var message : request.getAsJsonArray("messages")) {
            JsonObject m = message.getAsJsonObject();
            if (m.get("role").getAsString().equals("system")) system = m.get("content").getAsString();
            else user = m.get("content").getAsString();
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", reply("OpenAI", system, user));
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonObject response = new JsonObject();
        response.add("choices", array(choice));
        send(exchange, 200, response.toString());
    }

    /** The rules: the system prompt tells a moderation check, a technical request and a question apart. */
    static String reply(String service, String system, String user) {
        String text;
        if (system.contains("\"score\"")) text = verdict(user.substring(user.lastIndexOf('\n') + 1));
        else if (system.contains("\"action\"")) text = technical(user);
        else text = answer(user);
        System.out.println("[" + service + " stand-in] " + user.replace('\n', ' ') + " -> " + text);
        return text;
    }

    /** The message checked is the prompt's last line; each insult in it raises the score. */
    static String verdict(String message) {
        List<String> found = Arrays.stream(message.toLowerCase().split("\\W+")).filter(INSULTS::contains).distinct().toList();
        JsonObject verdict = new JsonObject();
        verdict.addProperty("category", found.isEmpty() ? "NONE" : "TOXICITY");
        verdict.addProperty("score", found.isEmpty() ? 0 : Math.min(10, 3 + 3 * found.size()));
        verdict.addProperty("reason", found.isEmpty() ? "No rule broken" : "Insulting language: " + String.join(", ", found));
        return verdict.toString();
    }

    /** "run <command>", "write <file>: <text>" and "delete <file>" become actions; anything else gets plain text. */
    static String technical(String request) {
        JsonObject action = new JsonObject();
        Matcher m;
        if ((m = Pattern.compile("^run /?(.+)$").matcher(request)).matches()) {
            action.addProperty("action", "COMMAND");
            action.addProperty("target", m.group(1));
            action.addProperty("explanation", "Runs /" + m.group(1) + " as asked.");
        } else if ((m = Pattern.compile("^write (\\S+): (.*)$").matcher(request)).matches()) {
            action.addProperty("action", "WRITE_FILE");
            action.addProperty("target", m.group(1));
            action.addProperty("content", m.group(2));
            action.addProperty("explanation", "Writes " + m.group(1) + " as asked.");
        } else if ((m = Pattern.compile("^delete (\\S+)$").matcher(request)).matches()) {
            action.addProperty("action", "DELETE_FILE");
            action.addProperty("target", m.group(1));
        } else {
            return "I can run a command or write a file; I do not know how to: " + request;
        }
        return action.toString();
    }

    /** Echoes the question in bold with a hint in code; "/<command>" in it is proposed for approval. */
    static String answer(String question) {
        String text = "You asked: **" + question + "**. In game, `/help` lists the commands.";
        Matcher command = Pattern.compile("(?:^|\\s)/(\\S.*?)[?.!]*$").matcher(question);
        return command.find() ? text + " Staff can run it for you. [COMMAND:" + command.group(1) + "]" : text;
    }

    private static String firstText(JsonObject holder) {
        return holder.getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
    }

    private static JsonArray array(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
