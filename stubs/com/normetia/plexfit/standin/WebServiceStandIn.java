// Stand-in for the maker's web service, which VersionCheck asks for the newest watch app and
// LicensePurchaseNotify tells of a purchase. A local HTTP server that reads framed requests and
// answers with frames: "req:type=version,..." gets "info:version=...,path=..." with the version
// and path it was started with, and "set:purchase_id=..." is recorded and answered with
// "confirm:purchase_id=...".
package com.normetia.plexfit.standin;

import com.normetia.plexfit.protocol.Frame;
import com.normetia.plexfit.protocol.KeyValueMap;
import com.normetia.plexfit.protocol.Message;
import com.normetia.plexfit.protocol.ProtocolUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStandIn {

    private final HttpServer server;
    private final String version;
    private final String path;
    private final List<String> purchaseIds = new ArrayList<>();

    public WebServiceStandIn(int port, String version, String path) throws IOException {
        this.version = version;
        this.path = path;

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleRequest(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static WebServiceStandIn start(int port, String version, String path) throws IOException {
        return new WebServiceStandIn(port, version, path);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The purchase ids received so far, in arrival order.
     */
    public List<String> getPurchaseIds() {
        synchronized (purchaseIds) {
            return new ArrayList<>(purchaseIds);
        }
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }

        Frame request = new Frame(IOUtils.toByteArray(exchange.getRequestBody()), null);
        if (!request.valid) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }

        Message message = new Message(request.getText());
        Map<String, String> values = new KeyValueMap(message.getBody()).map;
        Map<String, String> reply = new LinkedHashMap<>();
        String replyText;

        if (message.getType() == Message.MessageType.REQ && "version".equals(values.get("type"))) {
            reply.put("version", version);
            reply.put("path", path);
            replyText = "info:" + ProtocolUtils.encode(reply);
        } else if (message.getType() == Message.MessageType.SET && values.containsKey("purchase_id")) {
            synchronized (purchaseIds) {
                purchaseIds.add(values.get("purchase_id"));
            }
            reply.put("purchase_id", values.get("purchase_id"));
            replyText = "confirm:" + ProtocolUtils.encode(reply);
        } else {
            exchange.sendResponseHeaders(400, -1);
            return;
        }

        byte[] body = new Frame(replyText, null).getFrame();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
