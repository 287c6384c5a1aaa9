// Stand-in for the translation server that the keyboard's translate panel calls (the real one
// cannot be had here). POST /translate with form fields q, source=en and target=<code> answers
// {"translatedText": "..."}, translated word by word from a small lexicon for each language the
// panel offers (es, fr, de, hi); unknown words stay as they are. Listens on 127.0.0.1 only.
// Start: java stubs/TranslateServer.java [port]   (default 8089)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class TranslateServer {
    static final String[] WORDS = {"good", "morning", "night", "hello", "thank", "you", "friend", "how", "are", "i", "am", "love", "water", "yes", "no", "see", "tomorrow"};
    static final Map<String, String[]> LEXICON = Map.of(
        "es", new String[]{"buenos", "días", "noche", "hola", "gracias", "tú", "amigo", "cómo", "estás", "yo", "soy", "amo", "agua", "sí", "no", "ver", "mañana"},
        "fr", new String[]{"bon", "matin", "nuit", "bonjour", "merci", "vous", "ami", "comment", "êtes", "je", "suis", "aime", "eau", "oui", "non", "voir", "demain"},
        "de", new String[]{"guten", "Morgen", "Nacht", "hallo", "danke", "du", "Freund", "wie", "bist", "ich", "bin", "liebe", "Wasser", "ja", "nein", "sehen", "morgen"},
        "hi", new String[]{"शुभ", "प्रभात", "रात", "नमस्ते", "धन्यवाद", "आप", "दोस्त", "कैसे", "हो", "मैं", "हूँ", "प्यार", "पानी", "हाँ", "नहीं", "देखना", "कल"});

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("Translation stand-in on http://127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1:[port] (0 = any free port) and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/translate", TranslateServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { reply(ex, 405, "{\"error\":\"POST only\"}"); return; }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) form.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String[] to = LEXICON.get(form.getOrDefault("target", ""));
        if (to == null) { reply(ex, 400, "{\"error\":\"unsupported target\"}"); return; }
        StringBuilder out = new StringBuilder();
        for (String w : form.getOrDefault("q", "").trim().split("\\s+")) {
            if (w.isEmpty()) continue;
            String t = w;
            for (int i = 0; i < WORDS.length; i++) if (WORDS[i].equalsIgnoreCase(w)) t = to[i];
            if (out.length() > 0) out.append(' ');
            out.append(t);
        }
        reply(ex, 200, "{\"translatedText\":\"" + out.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
