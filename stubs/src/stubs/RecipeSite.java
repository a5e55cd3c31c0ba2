/*
 * Stand-in for the recipe download site that the app's "View Recipes Online" reads (RecipeMenuList / ListParser /
 * RecipeParser; default http://www.recipes.example/downloads/, set to http://127.0.0.1:<port>/ with "Change URL").
 * It stands for a plain static web site: it serves the files of one folder (stubs/recipesite: recipeList.xml and the
 * recipes it names) over HTTP on 127.0.0.1 only. GET /<file> -> 200 with the file's bytes, anything else -> 404.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RecipeSite {

    /** Serves folder on 127.0.0.1:port (0 = any free port; see getAddress().getPort()). */
    public static HttpServer start(int port, String folder) throws IOException {
        Path root = Paths.get(folder).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
        System.out.println("RecipeSite: serving " + root + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
        return server;
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root)
                && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not Found\n".getBytes("US-ASCII");
        exchange.getResponseHeaders().set("Content-Type", found && file.toString().endsWith(".xml")
                ? "text/xml; charset=UTF-8" : "text/plain");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("RecipeSite: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                + (found ? 200 : 404));
    }

    /** java stubs.RecipeSite [port (8765)] [folder (stubs/recipesite)] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port, args.length > 1 ? args[1] : "stubs/recipesite");
    }
}
