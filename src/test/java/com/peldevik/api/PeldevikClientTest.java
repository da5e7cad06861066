/*
 * Exercises PeldevikClient against a local MockWebServer, checking the GET query or POST form it
 * builds, how PeldevikResponse turns JSON into PeldevikResult records, session cookie reuse, and
 * the message left after failures. Each test queues canned responses first, then calls GetData or
 * SubmitData, then reads back what the server recorded. It also covers the example main method and
 * the boolean and equality rules of PeldevikResult.
 */
package com.peldevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;

public class PeldevikClientTest {

	/**
	 * The rule starts a fresh server before each test and shuts it down after, so queued responses
	 * never leak between tests.
	 */
	@Rule
	public MockWebServer server = new MockWebServer();

	/**
	 * The method name becomes the last path segment with ".action" appended, under the server's
	 * /cgi path.
	 */
	private PeldevikClient client(String method){
		PeldevikClient c = new PeldevikClient();
		c.setURL(server.url("/cgi").toString());
		c.setMethod(method);
		return c;
	}

	@Test
	public void getDataSendsQueryAndParsesList() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"success\":true,\"msg\":\"ok\",\"total\":2,\"data\":[{\"id\":5,\"name\":\"a\"},{\"id\":6,\"name\":\"b\"}]}\n"));
		PeldevikClient c = client("group_list");
		c.setRequestProperty("name", "接口测试");

		assertTrue(c.GetData());
		RecordedRequest req = server.takeRequest();
		assertEquals("GET", req.getMethod());
		// AppType and API_AUTH_KEY come first, then the property, whose value is sent in
		// percent-encoded UTF-8.
		assertEquals("/cgi/group_list.action?AppType=peldevikSDK&API_AUTH_KEY=YOUR_API_AUTH_KEY&name=%E6%8E%A5%E5%8F%A3%E6%B5%8B%E8%AF%95", req.getPath());
		PeldevikResponse r = c.getResponse();
		assertTrue(r.isSuccess());
		assertEquals(2, r.getTotal_results());
		assertEquals(2, r.getResultitems().size());
		assertEquals("6", r.getResultitems().get(1).getString("id"));
		// indexOf returning 1 shows the second record is told apart from the first by its content.
		assertEquals(1, r.getResultitems().indexOf(r.getResultitems().get(1)));

		// A body split over lines and lacking data still parses, so the client reads the whole
		// body, not just its first line.
		server.enqueue(new MockResponse().setBody("{\"success\":true,\n\"msg\":\"two lines\"}\n"));
		assertTrue(c.GetData());
		assertEquals("two lines", c.getResponse().getMsgstr());
	}

	@Test
	public void submitDataPostsFormAndParsesSingleRecord() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"success\":true,\"msg\":\"created\",\"total\":7,\"data\":{\"id\":3}}"));
		PeldevikClient c = client("group_create");
		c.setRequestProperty("name", "g");
		c.setRequestProperty("founder", "71");

		assertTrue(c.SubmitData());
		RecordedRequest req = server.takeRequest();
		assertEquals("POST", req.getMethod());
		assertEquals("/cgi/group_create.action", req.getPath());
		// Parameter order in the form body is not asserted, so both sides are compared as sets.
		assertEquals(new HashSet<>(Arrays.asList("AppType=peldevikSDK", "API_AUTH_KEY=YOUR_API_AUTH_KEY", "name=g", "founder=71")),
				new HashSet<>(Arrays.asList(req.getBody().readUtf8().split("&"))));
		assertEquals("created", c.getMsgstr());
		// The body says total 7, but with a single object as data the count is 1.
		assertEquals(1, c.getResponse().getTotal_results());
		assertEquals("3", c.getResponse().getResultitems().get(0).getString("id"));

		server.enqueue(new MockResponse().setBody("{\"success\":true,\n\"msg\":\"two lines\"}\n"));
		assertTrue(c.SubmitData());
		assertEquals("two lines", c.getMsgstr());
	}

	@Test
	public void sessionCookieComesBack() throws Exception {
		// Only the first response sets the cookie; the second request must send it back
		// unprompted.
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "JSESSIONID=abc").setBody("{\"success\":true}"));
		server.enqueue(new MockResponse().setBody("{\"success\":true}"));
		PeldevikClient c = client("login");
		assertTrue(c.GetData());
		assertTrue(c.SubmitData());

		// Discards the first recorded request so the next take returns the POST.
		server.takeRequest();
		assertEquals("JSESSIONID=abc", server.takeRequest().getHeader("Cookie"));
	}

	@Test
	public void errorsGiveFalseAndMessage() throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500));
		PeldevikClient c = client("x");
		assertFalse(c.GetData());
		// An HTTP 500 gives false, and the message text is kept exactly as asserted.
		assertEquals("Server returned HTTP response code: 500 for ", c.getMsgstr());

		server.enqueue(new MockResponse().setBody(""));
		assertFalse(c.GetData());
		assertEquals("返回信息异常,请重新连接登录", c.getMsgstr());

		// JSON without a success flag fails, and the message names the missing key.
		server.enqueue(new MockResponse().setBody("{\"msg\":\"no flag\"}"));
		assertFalse(c.SubmitData());
		assertTrue(c.getMsgstr().contains("success"));

		// Binding port 0 and closing it yields a port with nothing listening, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		c.setURL("http://127.0.0.1:" + closed.getLocalPort() + "/cgi");
		assertFalse(c.GetData());
		assertTrue(c.getMsgstr().startsWith("Connect"));
	}

	@Test
	public void exampleCreatesGroupAtURLFromFirstArgument() throws Exception {
		server.enqueue(new MockResponse().setBody("{\"success\":true,\"data\":{\"id\":1}}"));
		// main takes the base URL from its first argument and posts a group with founder 71.
		PeldevikClient.main(new String[]{server.url("/ichat/cgi").toString()});
		RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals("/ichat/cgi/group_create.action", req.getPath());
		assertTrue(req.getBody().readUtf8().contains("founder=71"));
	}

	@Test
	public void blankTotalGivesZero(){
		PeldevikResponse r = new PeldevikResponse();
		// A blank total reads as 0, and an absent msg as the empty string.
		r.setResultdata("{\"success\":false,\"total\":\"\"}");
		assertFalse(r.isSuccess());
		assertEquals(0, r.getTotal_results());
		assertEquals("", r.getMsgstr());
	}

	@Test
	public void resultBooleanRuleAndEquals(){
		PeldevikResult a = new PeldevikResult();
		a.put("t", "TRUE");
		a.put("n", (Object) Integer.valueOf(1));
		a.setBoolean("b", true);
		assertTrue(a.getBoolean("t"));
		// Only the string form counts: an Integer 1 is false, while "TRUE" in capitals is true.
		assertFalse(a.getBoolean("n"));
		assertTrue(a.getBoolean("b"));
		assertFalse(a.getBoolean("missing"));

		PeldevikResult b = new PeldevikResult();
		// A copied map makes b equal to a by content, with the same hash code.
		b.setData(new java.util.HashMap<String,Object>(a.getData()));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		b.put("t", "false");
		assertFalse(a.equals(b));
	}
}
