// Stand-in for the video page server, which can't be had here: HTTPS on 127.0.0.1:443 (pom.xml points
// the name at it and trusts its keystore); GET /video.php?v=<id> gives a page holding the title that its
// caller gave for that id, and 404 for an unknown id.
package mbasic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jsoup.nodes.Document;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PaginaVideo {

    public static HttpsServer iniciar(final Map<String, String> titulos) throws Exception {
        char[] clave = "stubpass".toCharArray();
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(KeyStore.getInstance(new File("target/stub.jks"), clave), clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(claves.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/video.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                String titulo = query == null ? null : titulos.get(query.replaceFirst("^v=", ""));
                Document page = Document.createShell("");
                if (titulo != null)
                    page.body().appendElement("div").id("m_story_permalink_view")
                            .appendElement("div").attr("data-ft", "{\"tn\":\"*s\"}").text(titulo);
                byte[] body = page.outerHtml().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(titulo == null ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
