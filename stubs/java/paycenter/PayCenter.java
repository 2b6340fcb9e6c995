/*
 * Stand-in for the pay center: the server that KZPurchase and UCPlatform make orders at and ask
 * for their status (the PAYCENTER_URL property), and that NotifyServer posts Google Play's signed
 * purchase data to for verification. It makes orders and answers every order unpaid.
 *
 * Protocol (HTTP on 127.0.0.1, form posts in UTF-8 to the base URL, answers in JSON):
 *   model=1 + the order's fields (KZ: gameid, areaid, serverid, accountid, roleid, payprice,
 *           paymemo, cburl, channel, userdata, paytype; UC: uid, itemid, price, cburl, ...)
 *           -> {"payId":"<order id>","payUrl":"<base>/page?payId=<order id>"}
 *   model=2, payIds=a,b
 *           -> [{"payId":"a","status":3},{"payId":"b","status":3}]
 *           status: 1 paid, 2 failed, 3 unpaid (this stand-in answers 3 for every order)
 *   signedData, signature, appId (NotifyServer's verification post)
 *           -> OK
 *   GET <base>/page?payId=<order id>: the order's payment page.
 */
package paycenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PayCenter {
	private HttpServer mServer = null;
	private String mURL = null;
	private int mNextId = 1;
	private Map<String, Map<String, String>> mOrders = new HashMap<String, Map<String, String>>();
	private Map<String, String> mVerification = null;

	/** Starts the server and returns its base URL, http://127.0.0.1:<port>/pay */
	public String start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mURL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/pay";
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String answer;
				String type = "application/json";
				if ("GET".equals(exchange.getRequestMethod())) {
					answer = "<html><body>order " + exchange.getRequestURI().getQuery() + ": unpaid</body></html>";
					type = "text/html";
				} else {
					answer = answer(parse(exchange.getRequestBody()));
					if ("OK".equals(answer))
						type = "text/plain";
				}
				byte[] body = answer.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		mServer.start();
		return mURL;
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public String getURL() {
		return mURL;
	}

	/** The fields of an order the pay center made, or null. */
	public synchronized Map<String, String> getOrder(String payId) {
		return mOrders.get(payId);
	}

	/** The fields of the last verification post, or null. */
	public synchronized Map<String, String> getVerification() {
		return mVerification;
	}

	private synchronized String answer(Map<String, String> form) {
		if (form.containsKey("signedData")) {
			mVerification = form;
			return "OK";
		}
		if ("1".equals(form.get("model"))) {
			String id = String.valueOf(mNextId++);
			mOrders.put(id, form);
			return "{\"payId\":\"" + id + "\",\"payUrl\":\"" + mURL + "/page?payId=" + id + "\"}";
		}
		StringBuilder sb = new StringBuilder("[");
		String ids = form.get("payIds");
		if (ids != null && ids.length() > 0) {
			for (String id : ids.split(",")) {
				if (sb.length() > 1)
					sb.append(",");
				sb.append("{\"payId\":\"").append(id).append("\",\"status\":3}");
			}
		}
		return sb.append("]").toString();
	}

	private static Map<String, String> parse(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			bytes.write(buf, 0, n);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
