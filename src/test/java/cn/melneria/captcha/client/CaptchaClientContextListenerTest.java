/*
 * Starts the captcha listener on a mocked servlet context with the real passport properties,
 * captures the client it publishes, and checks the result codes of verify against a live
 * memcached. Each test calls start first. After every test, stop destroys the listener, so the
 * "passport" socket pool is shut down before the next test.
 */
package cn.melneria.captcha.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.whalin.MemCached.SockIOPool;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * 通过容器启动监听器测试验证码客户端，需要127.0.0.1:11211上的memcached
 */
public class CaptchaClientContextListenerTest {

    private final ServletContext context = mock(ServletContext.class);
    private final ServletContextEvent event = new ServletContextEvent(context);
    private CaptchaClientContextListener listener;

    /**
     * 用src/main/config/passport.properties启动监听器，返回它发布的captchaClient
     */
    private CaptchaClient start(final boolean passAll) throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        final Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/config/passport.properties")) {
            props.load(in);
        }
        // passAll is set after loading, so each test picks its mode whatever the file says.
        props.setProperty("captcha.client.passAll", String.valueOf(passAll));
        // Overriding loadConfig makes the listener use exactly the properties prepared here.
        listener = new CaptchaClientContextListener() {
            @Override
            Properties loadConfig() {
                return props;
            }
        };
        listener.contextInitialized(event);
        ArgumentCaptor<Object> client = ArgumentCaptor.forClass(Object.class);
        // Fails unless the listener published an attribute named captchaClient exactly once.
        verify(context).setAttribute(eq("captchaClient"), client.capture());
        return (CaptchaClient) client.getValue();
    }

    @After
    public void stop() {
        // The field is null after a test's own stop call, so the after-test hook never destroys
        // the listener twice.
        if (listener != null) {
            listener.contextDestroyed(event);
            listener = null;
        }
    }

    private static HttpServletRequest request(Cookie... cookies) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getCookies()).thenReturn(cookies);
        when(request.getHeader("host")).thenReturn("www.pconline.com.cn");
        return request;
    }

    @Test
    public void verifiesEachCaptchaOnceAndExpiresItsCookie() throws IOException {
        CaptchaClient client = start(false);
        // A fresh id on each run keeps entries left in memcached by earlier runs from matching.
        String id = "t" + System.nanoTime();
        client.getMemCachedClient().set("captcha-" + id, "WXYZ");
        client.getMemCachedClient().set("captcha-" + id + "w", "WXYZ");
        HttpServletResponse response = mock(HttpServletResponse.class);

        // The lowercase answer matches the stored uppercase one and gives 0. The captcha cookie is
        // then cleared: its domain is the host header without its first label, its path is root
        // and its max age is 0.
        assertEquals(0, client.verify(request(new Cookie("captcha", id)), response, "wxyz"));
        ArgumentCaptor<Cookie> expired = ArgumentCaptor.forClass(Cookie.class);
        verify(response).addCookie(expired.capture());
        assertEquals("pconline.com.cn", expired.getValue().getDomain());
        assertEquals("/", expired.getValue().getPath());
        assertEquals(0, expired.getValue().getMaxAge());

        // Reusing the id now gives 2, so a success consumes the stored answer. An id with no
        // stored entry also gives 2, while a stored entry with a wrong answer gives 3.
        assertEquals(2, client.verify(request(new Cookie("captcha", id)), response, "wxyz"));
        assertEquals(3, client.verify(request(new Cookie("captcha", id + "w")), response, "abcd"));
        // A null cookie array and cookies without one named captcha both give 1.
        assertEquals(1, client.verify(request((Cookie[]) null), response, "wxyz"));
        assertEquals(1, client.verify(request(new Cookie("other", id)), response, "wxyz"));
        assertEquals(2, client.verify(request(new Cookie("captcha", id + " x")), response, "wxyz"));
    }

    @Test
    public void passAllSkipsMemcached() throws IOException {
        CaptchaClient client = start(true);
        // With passAll on, no memcached client is built, and even a request with no cookies gives
        // 0.
        assertNull(client.getMemCachedClient());
        assertEquals(0, client.verify(request((Cookie[]) null), mock(HttpServletResponse.class), "x"));
    }

    @Test
    public void shutDownRemovesClientAndPool() throws IOException {
        start(false);
        stop();
        verify(context).removeAttribute("captchaClient");
        // Destroying must also shut down the pool named passport, not only remove the attribute.
        assertFalse(SockIOPool.getInstance("passport").isInitialized());
    }
}
