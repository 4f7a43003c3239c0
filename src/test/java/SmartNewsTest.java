/*
 * Unit tests for SmartNews, which is built from a JSON news item. They cover the event time taken
 * from publicationDate, how the redirect URL and news domain come from the url field, and whether
 * toJsonString writes back every field it read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class SmartNewsTest {

    private static SmartNews news(String field, String value) throws Exception {
        return new SmartNews("{\"" + field + "\":\"" + value + "\"}");
    }

    @Test
    void eventTimeIsThePublicationDateOrNow() throws Exception {
        assertEquals(Instant.parse("2026-12-12T07:00:00Z").toEpochMilli(),
                news("publicationDate", "2026-12-12T07:00:00Z").getEventTimeMillis());

        // An unparsable date gives the current time, so the result is checked to lie between two
        // clock readings.
        long before = System.currentTimeMillis();
        long eventTime = news("publicationDate", "yesterday").getEventTimeMillis();
        assertTrue(before <= eventTime && eventTime <= System.currentTimeMillis());
    }

    @Test
    void newsDomainIsWhereTheUrlRedirects() throws Exception {
        // Port 0 asks the system for a free ephemeral port on the loopback address, so no fixed
        // port can clash.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = server.getAddress().getPort();
        String target = "http://127.0.0.1:" + port + "/article";
        server.createContext("/news", exchange -> {
            exchange.getResponseHeaders().add("Location", target);
            // A length of -1 sends the 302 with no body; only the Location header matters.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/article", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            SmartNews redirected = news("url", "http://localhost:" + port + "/news/1");
            assertEquals(target, redirected.getRedirectUrl());
            assertEquals("127.0.0.1", redirected.getNewsDomain());
        } finally {
            server.stop(0);
        }

        SmartNews unreachable = news("url", "https://www.bbc.co.uk/news/1");
        assertEquals("https://www.bbc.co.uk/news/1", unreachable.getRedirectUrl());
        assertEquals("bbc.co.uk", unreachable.getNewsDomain());

        // A server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/news/2";
            // The 30-second preemptive timeout makes the test fail rather than hang if
            // getRedirectUrl waits forever, and the original URL is expected back.
            assertEquals(url, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> news("url", url).getRedirectUrl()));
        }

        // A url that is not a URL gives the fixed domain news.google.com.
        assertEquals("news.google.com", news("url", "not a url").getNewsDomain());
    }

    @Test
    void toJsonStringGivesBackEveryField() throws Exception {
        String json = "{\"category\":\"sport\",\"originalTitle\":\"Cup final\",\"plainTitle\":\"cup final\","
                + "\"stemTitle\":\"cup fin\",\"plainDescription\":\"the final\",\"stemDescription\":\"the fin\","
                + "\"url\":\"https://news.example/1\",\"publicationDate\":\"2026-12-12T07:00:00Z\"}";
        ObjectMapper mapper = new ObjectMapper();
        // Comparing parsed trees makes field order and whitespace irrelevant, so only names and
        // values must match.
        assertEquals(mapper.readTree(json), mapper.readTree(new SmartNews(json).toJsonString()));
    }
}
