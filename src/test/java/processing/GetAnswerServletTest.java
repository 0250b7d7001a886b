/*
 * Drives GetAnswerServlet over HTTP. Each test starts a fresh Jetty on a free loopback port,
 * writes per-bot rule files into a temporary folder that ProcessQuestion.CONFIG_DIR points at, and
 * posts UTF-8 form fields whose JSON reply holds solution and process. The tests cover history
 * kept per chat_key, skipping a malformed rule file, the echo-only reply, sweeping idle chats from
 * the context cache, and rules that call an outside API.
 */
package processing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;

import com.sun.net.httpserver.HttpServer;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import servlet.GetAnswerServlet;

/** Runs GetAnswerServlet at /test in an embedded Jetty, with rule files from a temporary folder. */
public class GetAnswerServletTest {
    @Rule
    public TemporaryFolder config = new TemporaryFolder();
    private Server server;
    private ServletContextHandler handler;
    private String url;

    @Before
    public void start() throws Exception {
        // Set before the server starts. Each test writes its rule files after start but before its
        // first post.
        ProcessQuestion.CONFIG_DIR = config.getRoot().getPath();
        // Port 0 takes any free port, so the real one is read back from the first connector when
        // url is built.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        handler = new ServletContextHandler();
        handler.addServlet(GetAnswerServlet.class, "/test");
        server.setHandler(handler);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/test";
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private void rules(String bot, String... lines) throws IOException {
        Files.write(new File(config.getRoot(), bot + ".txt").toPath(), Arrays.asList(lines));
    }

    /**
     * Collects every byte before decoding once, so a UTF-8 character split across two 4096-byte
     * reads still decodes whole.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** POSTs name=value pairs as a UTF-8 form and returns the JSON reply. */
    private JSONObject post(String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (String pair : pairs) {
            // The limit of 2 keeps later '=' in the value and turns "day=" into ["day", ""], so
            // empty fields are still sent.
            String[] nv = pair.split("=", 2);
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(nv[0], "UTF-8"))
                    .append('=').append(URLEncoder.encode(nv[1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        assertEquals(200, c.getResponseCode());
        return JSONObject.fromString(read(c.getInputStream()));
    }

    private void weatherRules() throws IOException {
        // Each line is current premises | history premises | feature | => | answer | next step,
        // with '+' between allowed values. {name-1} takes the current value and {name-2} the one
        // in chat history, as the second rule shows by answering with the previous turn's Paris.
        rules("weather",
                "city=Paris+London||match|=>|Which day in {city-1}?|nextStep=ask_day",
                "day=today+tomorrow|city=Paris+London|match|=>|{city-2}, {day-1}: sunny|nextStep=done",
                "day=today+tomorrow||match|=>|Which city?|nextStep=ask_city");
    }

    @Test
    public void twoTurnConversationUsesItsOwnChatHistory() throws Exception {
        weatherRules();
        JSONObject first = post("bot_name=weather", "chat_key=c1", "city=Paris", "day=");
        // Fields with empty values are left out of the echo, so only city:Paris precedes the
        // answer.
        assertEquals("   \n  city:Paris  \n  Which day in Paris?", first.getString("solution"));
        assertEquals("nextStep=ask_day", first.getString("process"));

        // city is now empty, so the first rule fails. The second rule wins over the third because
        // its history premise finds the Paris stored under c1.
        JSONObject second = post("bot_name=weather", "chat_key=c1", "city=", "day=today");
        assertEquals("   \n  day:today  \n  Paris, today: sunny", second.getString("solution"));
        assertEquals("nextStep=done", second.getString("process"));

        // Chat c2 has no history, so the second rule's history premise fails and the third rule
        // answers.
        assertEquals("nextStep=ask_city", post("bot_name=weather", "chat_key=c2", "city=", "day=today").getString("process"));
    }

    @Test
    public void getAnswersWithEmptyBody() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        assertEquals("", read(c.getInputStream()));
    }

    @Test
    public void malformedRuleFileIsSkippedWhileOtherBotsAnswer() throws Exception {
        rules("bad", "city=Paris||match|=>|Hi|nextStep=s", "city=Rome||match|=>|no next step");
        rules("good", "city=Paris||match|=>|Hello {city-1}|nextStep=s");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a buffer so the load error naming bad.txt can be checked, and
        // it is restored in finally.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            assertEquals("   \n  city:Paris  \n  Hello Paris", post("bot_name=good", "chat_key=c1", "city=Paris").getString("solution"));
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString("UTF-8").contains("bad.txt 有误"));
        // Even the valid first line of bad.txt goes unused: that bot answers with the echo alone.
        assertEquals("   \n  city:Paris  \n  ", post("bot_name=bad", "chat_key=c2", "city=Paris").getString("solution"));
    }

    @Test
    public void unmatchedMessageAnswersWithItsEchoInUtf8() throws Exception {
        // The Chinese name and value test the UTF-8 round trip. An unknown bot yields the echo and
        // an empty next step.
        JSONObject reply = post("bot_name=nobody", "chat_key=c1", "城市=北京");
        assertEquals("   \n  城市:北京  \n  ", reply.getString("solution"));
        assertEquals("nextStep=", reply.getString("process"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void idleChatIsDroppedBySweep() throws Exception {
        weatherRules();
        post("bot_name=weather", "chat_key=idle", "city=Paris", "day=");
        post("bot_name=weather", "chat_key=busy", "city=London", "day=");
        ServletContext context = handler.getServletContext();
        // The idle chat's lastUpdateTime and the context's cacheUpdateTime are both set 301
        // seconds back, while busy keeps its fresh timestamp.
        long old = System.currentTimeMillis() - 301000;
        ((Map<String, Map<String, String>>) context.getAttribute("chatCache")).get("idle").put("lastUpdateTime", String.valueOf(old));
        context.setAttribute("cacheUpdateTime", old);

        // busy still has London in its history and reaches done, while idle has lost its Paris and
        // falls to ask_city.
        assertEquals("nextStep=done", post("bot_name=weather", "chat_key=busy", "city=", "day=today").getString("process"));
        assertEquals("nextStep=ask_city", post("bot_name=weather", "chat_key=idle", "city=", "day=today").getString("process"));
    }

    @Test
    public void postRuleFillsAnswerAndNextStepFromApi() throws Exception {
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the JSON the servlet posts, takes the first value of curInfoPoint.city and returns
        // its length as letters, plus a process value.
        api.createContext("/api", exchange -> {
            String city = JSONObject.fromString(read(exchange.getRequestBody()))
                    .getJSONObject("curInfoPoint").getJSONArray("city").getString(0);
            byte[] out = ("{\"letters\":" + city.length() + ",\"process\":\"after_" + city + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        api.start();
        try {
            String host = "localhost:" + api.getAddress().getPort();
            // The host is given without a scheme. /missing has no context, so the JDK server
            // answers it with an error status.
            rules("remote",
                    "city=Paris||match,post(" + host + "/api)|=>|{city-1} has {letters} letters|nextStep=weather",
                    "city=Rome||match,post(" + host + "/missing)|=>|unused|nextStep=weather");
            JSONObject reply = post("bot_name=remote", "chat_key=c1", "city=Paris");
            assertEquals("   \n  city:Paris  \n  Paris has 5 letters", reply.getString("solution"));
            // The API's process replaces the rule's own next step, and {letters} is filled from
            // the reply: Paris has 5 letters.
            assertEquals("nextStep=after_Paris", reply.getString("process"));
            // When the API call fails, a fixed error text takes the place of the rule's answer.
            assertEquals("   \n  city:Rome  \n  api有误！", post("bot_name=remote", "chat_key=c1", "city=Rome").getString("solution"));
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void postRuleClosesItsApiConnection() throws Exception {
        ExecutorService chat = Executors.newSingleThreadExecutor();
        try (ServerSocket api = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            rules("remote", "city=Oslo||match,post(localhost:" + api.getLocalPort() + "/api)|=>|{sky}|nextStep=x");
            // The post runs on another thread because accept blocks this one until the servlet
            // connects.
            Future<JSONObject> reply = chat.submit(() -> post("bot_name=remote", "chat_key=c1", "city=Oslo"));
            Socket conn = api.accept();
            // Content-Length 15 is exactly the length of {"sky":"clear"}, so the response is
            // complete while the socket stays open.
            conn.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 15\r\n\r\n{\"sky\":\"clear\"}".getBytes("UTF-8"));
            assertEquals("   \n  city:Oslo  \n  clear", reply.get().getString("solution"));
            // The keep-alive response leaves the connection open until the servlet closes its client.
            conn.setSoTimeout(5000);
            InputStream in = conn.getInputStream();
            // read returns -1 only once the servlet closes its side. The 5 s timeout makes a
            // leaked connection fail the test instead of hanging it.
            while (in.read() != -1) {
            }
        } finally {
            // shutdownNow stops the chat thread even if an assertion fails while it is still
            // waiting for a reply.
            chat.shutdownNow();
        }
    }
}
