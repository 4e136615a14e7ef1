/*
 * Stand-in for the app's config servers and for the URLs inside a server config (uuid, lib and
 * geo zips, geo API, report): a small HTTP server on loopback over a folder of input.
 *   GET  /config   the folder's config.json encrypted with the app's AesCipher
 *   GET  /_config  the same JSON, plain
 *   GET  /uuid     a new UUID
 *   GET  /NAME     the folder's file NAME
 *   POST /NAME     keeps the body as the folder's file NAME
 * "#SERVER#" in config.json stands for this server's own address, http://127.0.0.1:PORT.
 * Run: configserver.ConfigServer PORT FOLDER (README.md).
 */
package configserver;

import app.net.AesCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.UUID;

public class ConfigServer {
    public final HttpServer server;
    public final File folder;

    public ConfigServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(folder, name);
        byte[] answer;
        if (exchange.getRequestMethod().equals("POST")) {
            answer = exchange.getRequestBody().readAllBytes();
            Files.write(file.toPath(), answer);
        } else if (name.equals("config") || name.equals("_config")) {
            String json = Files.readString(new File(folder, "config.json").toPath()).replace("#SERVER#", address());
            answer = name.equals("config") ? AesCipher.encrypt(json.getBytes()) : json.getBytes();
        } else if (name.equals("uuid")) {
            answer = UUID.randomUUID().toString().getBytes();
        } else if (file.isFile()) {
            answer = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        ConfigServer server = new ConfigServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("config server at " + server.address() + " over " + server.folder);
    }
}
