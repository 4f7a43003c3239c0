/*
 * Checks end to end that FlinkManager, fed news items on the "news" topic, writes to
 * "mostPopularDomains" a record per category whose newest one names the domain with the most
 * distinct article URLs among recent items. The job runs in a background thread, and the test both
 * produces its input and consumes its output through the broker. Items are sent in two batches,
 * and each batch's output is awaited by newestRecord before the next batch goes in.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

// Needs the Kafka broker of stubs/kafka on localhost:9092.
class FlinkManagerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void newestRecordOfACategoryNamesTheDomainWithTheMostDistinctArticles() throws Exception {
        // The job runs in its own thread because main presumably blocks; a startup failure is only
        // printed, and the test then fails at the assertNotNull in newestRecord after its
        // three-minute wait.
        Thread job = new Thread(() -> {
            try {
                FlinkManager.main(new String[] {"localhost:9092"});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // As a daemon, the still-running job thread does not keep the JVM alive after the tests
        // finish.
        job.setDaemon(true);
        job.start();

        // A category unique to this run lets newestRecord skip output left on the topic by earlier
        // runs, since the consumer reads the topic from its beginning.
        String category = "test-" + System.nanoTime();
        Properties kafka = new Properties();
        kafka.put("bootstrap.servers", "localhost:9092");
        // Seven hours before now, cut to whole seconds so that Instant.toString gives a plain
        // ISO-8601 value such as 2026-12-12T00:00:00Z.
        String old = Instant.ofEpochSecond(Instant.now().getEpochSecond() - 7 * 3600).toString();
        String now = Instant.ofEpochSecond(Instant.now().getEpochSecond()).toString();
        JsonNode newest;
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(kafka, new StringSerializer(), new StringSerializer());
                KafkaConsumer<String, String> consumer = new KafkaConsumer<>(kafka, new StringDeserializer(), new StringDeserializer())) {
            // The partition is assigned directly, with no consumer group, and the seek to the
            // beginning is made before anything is sent, so the first poll cannot miss the job's
            // output for this run.
            consumer.assign(List.of(new TopicPartition("mostPopularDomains", 0)));
            consumer.seekToBeginning(consumer.assignment());
            // c-news.test leads 7 hours ago, out of the last 5 hours; its records come out before the newer items go in
            send(producer, category, new String[][] {{"https://www.c-news.test/1", "Old", old},
                    {"https://www.c-news.test/2", "Old", old}, {"https://www.c-news.test/3", "Old", old}});
            // All three old items share one domain with three distinct URLs, so the newest record
            // of that window counts 3.
            assertEquals(3, newestRecord(consumer, category).path("count").asInt());
            send(producer, category, new String[][] {{"https://www.a-news.test/1", "One", now},
                    {"https://www.a-news.test/2", "Two", now}, {"https://www.a-news.test/1", "One", now},
                    {"https://www.b-news.test/1", "Other", now}});
            newest = newestRecord(consumer, category);
        }
        assertEquals("a-news.test", newest.path("newsDomain").asText());
        // a-news.test has two distinct URLs (the repeated /1 counts once), while b-news.test has
        // one, so a-news.test wins with 2.
        assertEquals(2, newest.path("count").asInt());
        // The distinct URLs and titles are expected in first-seen order, joined by the literal
        // separator RTDBsepmark.
        assertEquals("https://www.a-news.test/1RTDBsepmarkhttps://www.a-news.test/2", newest.path("newsUrls").asText());
        assertEquals("OneRTDBsepmarkTwo", newest.path("originalTitles").asText());
    }

    private static void send(KafkaProducer<String, String> producer, String category, String[][] items) {
        for (String[] item : items) {
            producer.send(new ProducerRecord<>("news", "{\"category\":\"" + category + "\",\"originalTitle\":\"" + item[1]
                    + "\",\"url\":\"" + item[0] + "\",\"publicationDate\":\"" + item[2] + "\"}"));
        }
        producer.flush();
    }

    // Reads until no record of the category has come for 10 seconds, and gives the one of the newest window:
    // a record's timestamp is that of its window, and the windows of several domains interleave
    private static JsonNode newestRecord(KafkaConsumer<String, String> consumer, String category) throws Exception {
        JsonNode newest = null;
        long newestWindow = Long.MIN_VALUE;
        long deadline = System.currentTimeMillis() + 180_000;
        long lastSeen = 0;
        // lastSeen starts at 0, so until a first matching record arrives only the 180-second
        // deadline can end the loop.
        while (System.currentTimeMillis() < deadline && (newest == null || System.currentTimeMillis() - lastSeen < 10_000)) {
            for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
                JsonNode output = MAPPER.readTree(record.value());
                if (category.equals(output.path("category").asText())) {
                    // Using >= rather than > lets a later record of the same window replace an
                    // earlier one.
                    if (record.timestamp() >= newestWindow) {
                        newest = output;
                        newestWindow = record.timestamp();
                    }
                    lastSeen = System.currentTimeMillis();
                }
            }
        }
        assertNotNull(newest);
        return newest;
    }
}
