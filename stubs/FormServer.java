// Stand-in for the remote site that HttpsUtil.main posts to; it is not part of the program.
// Started as `java stubs/FormServer.java PORT`, it listens on 127.0.0.1:PORT until stopped and
// answers every request 200 with its method and the form fields it decoded from the body.
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpServer;

public class FormServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new TreeMap<String, String>();
            for (String pair : body.split("&")) {
                if (!pair.isEmpty()) {
                    String[] field = pair.split("=", 2);
                    form.put(URLDecoder.decode(field[0], "UTF-8"),
                            field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
                }
            }
            byte[] reply = (exchange.getRequestMethod() + " " + form).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("FormServer listening on 127.0.0.1:" + args[0]);
    }
}
