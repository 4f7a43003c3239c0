/*
 * Parses one JSON news record into text fields and derives an event time, the url reached after
 * HTTP redirects and that url's host as a domain. The constructor reads the fields once, while the
 * derived values are recomputed on every call, so getRedirectUrl and getNewsDomain each make their
 * own network requests. toJsonString writes the fields back under the keys the constructor reads.
 */
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SmartNews {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // A publisher that does not answer in time leaves the url unresolved
    private static final int TIMEOUT_MILLIS = 10_000;

    private final String category;
    private final String originalTitle;
    private final String plainTitle;
    private final String stemTitle;
    private final String plainDescription;
    private final String stemDescription;
    private final String url;
    private final String publicationDate;

    public SmartNews(String jsonPayload) throws JsonProcessingException {
        // Malformed JSON throws JsonProcessingException to the caller.
        JsonNode jsonMessage = MAPPER.readTree(jsonPayload);
        // path gives a missing node for an absent key, whose text is empty, so an absent key does
        // not leave a field null.
        this.category = jsonMessage.path("category").asText();
        this.originalTitle = jsonMessage.path("originalTitle").asText();
        this.plainTitle = jsonMessage.path("plainTitle").asText();
        this.stemTitle = jsonMessage.path("stemTitle").asText();
        this.plainDescription = jsonMessage.path("plainDescription").asText();
        this.stemDescription = jsonMessage.path("stemDescription").asText();
        this.url = jsonMessage.path("url").asText();
        this.publicationDate = jsonMessage.path("publicationDate").asText();
    }

    public String getCategory() {
        return category;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getPlainTitle() {
        return plainTitle;
    }

    public String getStemTitle() {
        return stemTitle;
    }

    public String getPlainDescription() {
        return plainDescription;
    }

    public String getStemDescription() {
        return stemDescription;
    }

    public String getUrl() {
        return url;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public long getEventTimeMillis() {
        SimpleDateFormat sdf;
        Date pubDate = null;
        try {
            // Only text with this shape and a literal trailing Z parses, read as GMT; a new
            // formatter is built per call, so none is shared between threads.
            sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            pubDate = sdf.parse(this.getPublicationDate());
        } catch (ParseException e) {
            e.printStackTrace();
            // A date that fails to parse yields the current wall clock time.
            return new Date().toInstant().toEpochMilli();
        }
        return pubDate.toInstant().toEpochMilli();
    }

    public String getNewsDomain() {
        String redirectUrl = this.getRedirectUrl();
        URI uri = null;
        try {
            uri = new URI(redirectUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return "news.google.com";
        }
        String domain = uri.getHost();
        if (domain == null) {
            return "news.google.com";
        }
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * HttpURLConnection follows redirects itself, and getURL reports the final location once the
     * response is fetched; malformed urls and non-HTTP protocols come back unchanged.
     */
    public String getRedirectUrl() {
        try {
            final URL url = new URL(this.getUrl());
            if (!isHttpUrl(url)) {
                return this.getUrl();
            }
            final URLConnection con = url.openConnection();
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            con.connect();
            // Opening the input stream sends the request and handles redirects; the body is closed
            // unread, as only the final URL is used.
            final InputStream is = con.getInputStream();
            String redirectUrl = con.getURL().toString();
            is.close();
            return redirectUrl;
        } catch (MalformedURLException e) {
            return this.getUrl();
        } catch (final IOException e) {
            try {
                final URL url = new URL(this.getUrl());
                if (!isHttpUrl(url)) {
                    return this.getUrl();
                }
                final URLConnection con = url.openConnection();
                con.setRequestProperty("User-Agent", "Mozilla/5.0");
                con.setConnectTimeout(TIMEOUT_MILLIS);
                con.setReadTimeout(TIMEOUT_MILLIS);
                con.connect();
                String redirectUrl = con.getURL().toString();
                ((HttpURLConnection) con).disconnect();
                return redirectUrl;
            } catch (MalformedURLException ex) {
                return this.getUrl();
            } catch (IOException ex) {
                return this.getUrl();
            }
        }
    }

    /**
     * The protocol test ignores case, so HTTPS and Http both pass.
     */
    private static boolean isHttpUrl(URL url) {
        String protocol = url.getProtocol();
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    /**
     * Only stored fields are written, not derived ones, so the string can be fed back to the
     * constructor to rebuild a record with the same fields.
     */
    public String toJsonString() {
        ObjectNode smartNews = MAPPER.getNodeFactory().objectNode();
        smartNews.put("category", this.getCategory());
        smartNews.put("originalTitle", this.getOriginalTitle());
        smartNews.put("plainTitle", this.getPlainTitle());
        smartNews.put("stemTitle", this.getStemTitle());
        smartNews.put("plainDescription", this.getPlainDescription());
        smartNews.put("stemDescription", this.getStemDescription());
        smartNews.put("url", this.getUrl());
        smartNews.put("publicationDate", this.getPublicationDate());
        return smartNews.toString();
    }
}
