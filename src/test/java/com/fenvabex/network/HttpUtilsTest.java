/*
 * Tests HttpUtils.getInstance() GET and POST against MakerServer, which StandInAnswers starts on
 * the test's temporary folder, and against a raw local socket. call() sends one request, waits
 * through StandInAnswers.await until the callback fills outcome, asserts that the callback ran on
 * the main looper, and returns the answer string or the Throwable. The tests cover the header,
 * query and body that are sent, a non-2xx status as retrofit's HttpException with its code, and
 * IOException for a connection closed without an answer or a body shorter than declared.
 */
package com.fenvabex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.fenvabex.standin.MakerServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import retrofit2.HttpException;

/** The client MyApplication sets up, against the stand-in of the maker's servers. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by all calls in one test; a non-null index 0 ends the wait, so it has to be cleared
     * between calls.
     */
    private final Object[] outcome = new Object[2]; // answer or failure, and whether on the main thread

    @After
    public void tearDown() {
        MakerServer.stop();
    }

    private Object call(boolean post, String url, HttpRequest request) throws InterruptedException {
        StringCallback callback = new StringCallback() {
            @Override
            public void onSuccess(String response) {
                // The thread flag is set before the result, so it is already in place when the
                // wait sees outcome[0].
                outcome[1] = Looper.myLooper() == Looper.getMainLooper();
                outcome[0] = response;
            }

            @Override
            public void onFailure(Throwable throwable) {
                outcome[1] = Looper.myLooper() == Looper.getMainLooper();
                outcome[0] = throwable;
            }
        };
        if (post) {
            HttpUtils.getInstance().post("test", url, request, callback);
        } else {
            HttpUtils.getInstance().get("test", url, request, callback);
        }
        // StandInAnswers.await gives up with an AssertionError after 30 s.
        StandInAnswers.await("the answer", () -> outcome[0] != null);
        assertEquals(true, outcome[1]);
        return outcome[0];
    }

    @Test
    public void postSendsHeaderQueryAndBodyOverHttpsAndAnswersOnTheMainThread() throws Exception {
        new StandInAnswers(folder.getRoot()).serve("redeem.gamestudio.example/redeem.json", "{\"act\":1}");

        Object answer = call(true, "https://redeem.gamestudio.example/redeem", new HttpRequest.ClientBuilder()
                .addHeaderParams("sign", "abc").addUrlParams("appId", "com.fenvabex").addBodyParams("{\"code\":\"X1\"}").build());

        assertEquals("{\"act\":1}", answer);
        MakerServer.Request got = MakerServer.requests().get(0);
        assertEquals("POST redeem.gamestudio.example/redeem query=appId=com.fenvabex sign=abc body={\"code\":\"X1\"}", got.toString());
    }

    @Test
    public void anAnswerOutsideTwoHundredFailsAsHttpExceptionWithItsCode() throws Exception {
        // The three-digit part before ".json" makes the server answer with status 500, the same
        // suffix pattern serve() strips when it replaces old answers.
        new StandInAnswers(folder.getRoot()).serve("iapreport.example/google/submit.500.json", "{\"act\":1}");

        Object failure = call(true, "http://iapreport.example/google/submit", new HttpRequest.ClientBuilder().build());

        assertEquals(500, ((HttpException) failure).code());
    }

    @Test
    public void noAnswerAndACutBodyFail() throws Exception {
        // A closed connection without an answer, then a body shorter than its declared length.
        assertTrue(rawServerAnswer("") instanceof IOException);
        // Without clearing, the wait for the second call would end at once on the first
        // IOException.
        outcome[0] = null;
        assertTrue(rawServerAnswer("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"act\":1,") instanceof IOException);
    }

    private Object rawServerAnswer(String raw) throws Exception {
        // Port 0 picks a free port, with a backlog of 5 and bound to the loopback address only.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                // Each connection reads the request once, writes the raw bytes and closes; the
                // loop ends when closing the server socket makes accept throw.
                while (true) {
                    try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                        socket.getInputStream().read(new byte[4096]);
                        out.write(raw.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            thread.start();
            // The server socket closes only after call has returned, which also stops the accept
            // thread.
            return call(false, "http://127.0.0.1:" + server.getLocalPort() + "/x", new HttpRequest.ClientBuilder().build());
        }
    }
}
