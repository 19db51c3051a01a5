package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the browser's handler server, which is outside code: a small loopback HTTP server.
 * It takes the browser's POST (u the page url, d the form data, w the screen width), fetches that
 * url and answers in the browser's page format (UTF-8 lines: T title, X text, L url TAB text,
 * F form action, I name TAB value, S submit label). A target that is not HTML or text is passed
 * on as it is, with its type; a url it cannot fetch gives a page that says so.
 */
public final class HandlerServer implements HttpHandler {

    public static final String PAGE_TYPE = "text/plain; charset=utf-8";

    /** Starts the server on loopback; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HandlerServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("handler server on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String url = "";
        byte[] body;
        String type = PAGE_TYPE;
        try {
            String form = new String(readAll(exchange.getRequestBody()), "UTF-8");
            url = parameter(form, "u");
            String data = parameter(form, "d");
            System.out.println("fetch " + url + (data.length() > 0 ? " with " + data : ""));
            HttpURLConnection connection = fetch(url, data);
            String targetType = connection.getContentType() == null ? "" : connection.getContentType();
            byte[] content = readAll(connection.getInputStream());
            String lower = targetType.toLowerCase();
            if (lower.startsWith("text/html") || lower.startsWith("application/xhtml")) {
                body = toPage(new String(content, charset(targetType)), connection.getURL().toString());
            } else if (lower.startsWith("text/plain")) {
                body = textPage(new String(content, charset(targetType)));
            } else {
                body = content;
                type = targetType.length() > 0 ? targetType : "application/octet-stream";
            }
        } catch (Exception e) {
            body = ("TError\nXCould not fetch " + url + ": " + e + "\n").getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Fetches a url, with form data: posted for a form marked #post, else as the query. */
    static HttpURLConnection fetch(String url, String data) throws IOException {
        boolean post = url.endsWith("#post");
        String target = post ? url.substring(0, url.length() - 5) : url;
        if (!post && data.length() > 0) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + data;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    static String parameter(String form, String name) throws UnsupportedEncodingException {
        String[] pairs = form.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String charset(String contentType) {
        int at = contentType.toLowerCase().indexOf("charset=");
        return at < 0 ? "UTF-8" : contentType.substring(at + 8).replace("\"", "").trim();
    }

    static byte[] textPage(String text) throws UnsupportedEncodingException {
        StringBuilder page = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.trim().length() > 0) {
                page.append('X').append(line.trim()).append('\n');
            }
        }
        return page.toString().getBytes("UTF-8");
    }

    /** Turns HTML into the page format: its title, text, links, forms, text inputs and submits. */
    static byte[] toPage(String html, String base) throws IOException {
        Page page = new Page(base);
        int at = 0;
        while (at < html.length()) {
            int open = html.indexOf('<', at);
            if (open < 0) {
                page.text(html.substring(at));
                break;
            }
            page.text(html.substring(at, open));
            if (html.startsWith("<!--", open)) {
                int end = html.indexOf("-->", open);
                at = end < 0 ? html.length() : end + 3;
                continue;
            }
            int close = html.indexOf('>', open);
            if (close < 0) {
                break;
            }
            String tag = html.substring(open + 1, close);
            at = close + 1;
            String name = tagName(tag);
            if (name.equals("script") || name.equals("style") || name.equals("title")) {
                int end = html.toLowerCase().indexOf("</" + name, at);
                String inner = html.substring(at, end < 0 ? html.length() : end);
                if (name.equals("title")) {
                    page.title = clean(inner);
                }
                at = end < 0 ? html.length() : html.indexOf('>', end) + 1;
            } else {
                page.tag(name, tag);
            }
        }
        page.flush();
        return page.lines.toString().getBytes("UTF-8");
    }

    static String tagName(String tag) {
        int end = 0;
        String body = tag.startsWith("/") ? tag.substring(1) : tag;
        while (end < body.length() && Character.isLetterOrDigit(body.charAt(end))) {
            end++;
        }
        return (tag.startsWith("/") ? "/" : "") + body.substring(0, end).toLowerCase();
    }

    static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = 0;
        while ((at = lower.indexOf(name + "=", at)) >= 0) {
            if (at > 0 && Character.isWhitespace(lower.charAt(at - 1))) {
                int start = at + name.length() + 1;
                char quote = start < tag.length() ? tag.charAt(start) : ' ';
                int end;
                if (quote == '"' || quote == '\'') {
                    end = tag.indexOf(quote, ++start);
                } else {
                    end = start;
                    while (end < tag.length() && !Character.isWhitespace(tag.charAt(end)) && tag.charAt(end) != '/') {
                        end++;
                    }
                }
                return entities(tag.substring(start, end < 0 ? tag.length() : end));
            }
            at++;
        }
        return null;
    }

    static String entities(String text) {
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    static String clean(String text) {
        return entities(text.replaceAll("\\s+", " ")).replace('\t', ' ').trim();
    }

    /** The page being written. */
    static final class Page {
        final StringBuilder lines = new StringBuilder();
        final StringBuilder text = new StringBuilder();
        final String base;
        String title = "";
        String link;
        boolean titled;

        Page(String base) {
            this.base = base;
        }

        void text(String html) {
            text.append(html);
        }

        void flush() {
            if (!titled) {
                titled = true;
                if (title.length() > 0) {
                    lines.append('T').append(title).append('\n');
                }
            }
            String words = clean(text.toString());
            text.setLength(0);
            if (words.length() > 0) {
                if (link != null) {
                    lines.append('L').append(link).append('\t').append(words).append('\n');
                } else {
                    lines.append('X').append(words).append('\n');
                }
            }
        }

        String absolute(String url) {
            try {
                return new URL(new URL(base), url == null ? "" : url).toString();
            } catch (IOException e) {
                return url;
            }
        }

        void tag(String name, String tag) {
            if (name.equals("a")) {
                flush();
                String href = attribute(tag, "href");
                link = href == null ? null : absolute(href);
            } else if (name.equals("/a")) {
                flush();
                link = null;
            } else if (name.equals("form")) {
                flush();
                String method = attribute(tag, "method");
                lines.append('F').append(absolute(attribute(tag, "action")))
                        .append("post".equalsIgnoreCase(method) ? "#post" : "").append('\n');
            } else if (name.equals("input") || name.equals("textarea") || name.equals("button")) {
                input(name, tag);
            } else if (name.matches("/?(p|br|div|h[1-6]|li|tr|td|th|table|ul|ol|dd|dt|hr|body|section|header|footer|nav|article|option)")) {
                flush();
            }
        }

        void input(String name, String tag) {
            flush();
            String type = attribute(tag, "type");
            type = type == null ? (name.equals("button") ? "submit" : "text") : type.toLowerCase();
            String value = attribute(tag, "value");
            if (type.equals("submit")) {
                lines.append('S').append(value == null ? "Submit" : clean(value)).append('\n');
            } else if (name.equals("textarea") || type.matches("text|search|email|password|url|tel|number")) {
                String field = attribute(tag, "name");
                if (field != null) {
                    lines.append('I').append(field).append('\t').append(value == null ? "" : value).append('\n');
                }
            }
        }
    }
}
