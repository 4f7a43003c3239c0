/*
 * Reads JSON news records from the Kafka topic news and stamps each with its publication time as
 * event time. Each record becomes a (category, domain, 1, resolved url, title) tuple. Tuples are
 * keyed by category and domain and reduced in 5 hour windows sliding every 10 minutes, so distinct
 * urls are counted and their urls and titles joined. The counts are then keyed by category alone,
 * and the highest count per 10 minute window is written as JSON to mostPopularDomains.
 */
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.serialization.SimpleStringSchema;
import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.api.java.tuple.Tuple5;
import org.apache.flink.connector.base.DeliveryGuarantee;
import org.apache.flink.connector.kafka.sink.KafkaRecordSerializationSchema;
import org.apache.flink.connector.kafka.sink.KafkaSink;
import org.apache.flink.connector.kafka.source.KafkaSource;
import org.apache.flink.connector.kafka.source.enumerator.initializer.OffsetsInitializer;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.windowing.assigners.SlidingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.assigners.TumblingEventTimeWindows;
import org.apache.flink.streaming.api.windowing.time.Time;
import org.apache.flink.streaming.api.windowing.triggers.CountTrigger;
import org.apache.flink.streaming.api.windowing.triggers.Trigger;
import org.apache.flink.streaming.api.windowing.triggers.TriggerResult;
import org.apache.flink.streaming.api.windowing.windows.TimeWindow;

public class FlinkManager {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Joins the urls and titles of merged records into a single field
    private static final String SEPARATOR = "RTDBsepmark";

    public static void main (final String[] args) throws Exception{
        final StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // The first program argument, when given, is the bootstrap server list for both the source
        // and the sink.
        final String brokers = args.length > 0 ? args[0] : "broker1:9092";

        KafkaSource<String> source = KafkaSource.<String>builder()
                .setBootstrapServers(brokers)
                .setTopics("news")
                .setGroupId("flink-group")
                .setStartingOffsets(OffsetsInitializer.earliest())
                .setValueOnlyDeserializer( new SimpleStringSchema())
                .build();

        // Watermarks trail the highest event time seen by 5 minutes; with no allowed lateness set,
        // a record older than that is dropped from windows the watermark has passed.
        DataStream<String> text = env.fromSource(source,
                WatermarkStrategy.<String>forBoundedOutOfOrderness(Duration.ofMinutes(5))
                        .withTimestampAssigner((event, timestamp) -> {
                            try {
                                return new SmartNews(event).getEventTimeMillis();
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                                // Unparseable JSON is stamped with the current wall clock time
                                // instead of failing in the timestamp assigner.
                                return new Date().toInstant().toEpochMilli();
                            }
                        }),
                "Kafka Source");

        DataStream<Tuple5<String, String, Integer, String, String>> newsGroupingKey = text.
                //For each message, we create the record Category - newsDomain - counter - redirectUrl - newsTitle
                map(SmartNews::new).
                map(smartNews -> {
                    // Each record counts as 1; getNewsDomain and getRedirectUrl each resolve the
                    // record's url over the network on their own.
                    return Tuple5.of(smartNews.getCategory(),smartNews.getNewsDomain(), 1,smartNews.getRedirectUrl(),smartNews.getOriginalTitle());
                }, Types.TUPLE(Types.STRING, Types.STRING, Types.INT, Types.STRING, Types.STRING));

        // Keyed by category only, the reduced tuples of all its domains meet in a 10 minute
        // tumbling window that fires on every record, and maxBy(2) emits the tuple with the
        // highest count seen so far, keeping the earlier one on ties, so one category can emit
        // many rising results per window.
        DataStream<String> mostInformedNewsDomain = newsGroupingKey
                //Grouping by Category - newsDomain key
                .keyBy(t -> t.f0+"-"+t.f1)

                //Every 10 minutes we group the last 5 hours of messages
                .window(SlidingEventTimeWindows.of(Time.hours(5),Time.minutes(10))
                )
                .trigger(new Trigger<Tuple5<String, String, Integer, String, String>, TimeWindow>() {
                    @Override
                    public TriggerResult onElement(Tuple5<String, String, Integer, String, String> element, long timestamp, TimeWindow window, TriggerContext ctx) throws Exception {
                        // Firing on every element sends the window's running reduced tuple
                        // downstream after each record; with a 5 hour size and 10 minute slide a
                        // record lands in 30 windows and causes 30 emissions.
                        return TriggerResult.FIRE;
                    }

                    @Override
                    public TriggerResult onProcessingTime(long time, TimeWindow window, TriggerContext ctx) throws Exception {
                        return TriggerResult.FIRE;
                    }

                    @Override
                    public TriggerResult onEventTime(long time, TimeWindow window, TriggerContext ctx) throws Exception {
                        // Reaching the window end emits nothing more, because the last element
                        // already fired the final result; Flink still drops the window state after
                        // the watermark passes its end.
                        return TriggerResult.CONTINUE;
                    }

                    @Override
                    public void clear(TimeWindow window, TriggerContext ctx) throws Exception {

                    }
                })
                //When the trigger fire every messages with (Category,newsDomain) is reduced to one msg
                .
                reduce(
                        (msg1, msg2) -> {
                            // msg1 is the window's accumulated tuple and msg2 the new one; the
                            // joined urls are split back apart to test whether msg2's url was
                            // already counted.
                            String [] urlFeeds = msg1.f3.split(SEPARATOR);
                            boolean isSameRssFeed = (Arrays.stream(urlFeeds).anyMatch(msg2.f3::equals));
                            // A repeated url leaves count, urls and titles unchanged, a new one
                            // adds its count and appends both. E.g. count 2 with urls a and b: url
                            // b keeps 2, url c gives 3 and urls a, b, c.
                            int counter = isSameRssFeed ? msg1.f2 : msg1.f2 + msg2.f2;
                            String url = isSameRssFeed ? msg1.f3 : msg1.f3 + SEPARATOR + msg2.f3;
                            String title = isSameRssFeed ? msg1.f4 : msg1.f4 + SEPARATOR + msg2.f4;
                            return Tuple5.of(msg1.f0, msg1.f1, counter, url, title);
                        }) //We group the most informative newsDomain for each category and window
                .keyBy(v->v.f0)
                //A window's records carry its end as timestamp, so each 5 hours window has its own 10 minutes one, fired on each record
                .window(TumblingEventTimeWindows.of(Time.minutes(10)))
                .trigger(CountTrigger.of(1))
                .maxBy(2)
                //Each Tuple<Category,newsDomain,Counter,RedirectUrl,newsTitle> is converted into
                // json and sent to kafka
                .map(t -> {
                    // The winning tuple becomes a flat JSON object whose count is a number and
                    // whose urls and titles keep the separator-joined strings.
                    ObjectNode maxNewsDomainByCategory = MAPPER.getNodeFactory().objectNode();
                    maxNewsDomainByCategory.put("category", t.f0);
                    maxNewsDomainByCategory.put("newsDomain", t.f1);
                    maxNewsDomainByCategory.put("count", t.f2);
                    maxNewsDomainByCategory.put("newsUrls", t.f3);
                    maxNewsDomainByCategory.put("originalTitles", t.f4);
                    return maxNewsDomainByCategory.toString();
                });

        // At-least-once delivery lets a restart write some results to mostPopularDomains more than
        // once.
        KafkaSink<String> sink = KafkaSink.<String>builder()
                .setBootstrapServers(brokers)
                .setRecordSerializer(KafkaRecordSerializationSchema.builder()
                        .setTopic("mostPopularDomains")
                        .setValueSerializationSchema(new SimpleStringSchema())
                        .build()
                )
                .setDeliverGuarantee(DeliveryGuarantee.AT_LEAST_ONCE)
                .build();
        mostInformedNewsDomain.sinkTo(sink);
        // Nothing above processes data until this call submits the assembled pipeline.
        env.execute();
    }


}
