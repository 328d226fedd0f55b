/*
 * Part of the replacement of the app's backend server (for the tests and the start; the real
 * server can't be had here). One HTTP request as the replacement reads it: the method, the
 * percent-decoded path segments, and the fields of an x-www-form-urlencoded or multipart/form-data
 * body, with the uploaded files of a multipart body.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a request in read from an HttpExchange: the raw query string is parsed as form fields
 * first, then a form or multipart body is parsed into the same maps, so a body field overwrites a
 * query field of the same name. Multipart parts that carry a filename go to files and the other
 * parts go to fields. Because read upper-cases the method, is() only matches upper-case method
 * names; segment and intSegment then read the positions a pattern matched.
 */
class Request
{
    final String method;
    final List<String> segments;
    final Map<String, String> fields = new HashMap<>();
    final Map<String, Upload> files = new HashMap<>();

    /**
     * A file part of a multipart body.
     */
    static class Upload
    {
        final String fileName;
        final byte[] data;

        Upload(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }
    }

    Request(String method, List<String> segments) {
        this.method = method;
        this.segments = segments;
    }

    static Request read(HttpExchange exchange, List<String> segments) throws IOException {
        Request request = new Request(exchange.getRequestMethod().toUpperCase(), segments);

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            request.parseForm(query);
        }

        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && contentType != null) {
            String lower = contentType.toLowerCase();
            if (lower.startsWith("application/x-www-form-urlencoded")) {
                request.parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (lower.startsWith("multipart/form-data")) {
                request.parseMultipart(body, boundaryOf(contentType));
            }
        }
        return request;
    }

    /**
     * Splits a raw path into segments and percent-decodes each one. A "+" stays a "+": only form
     * bodies use it for a space.
     */
    static List<String> pathSegments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(decode(segment.replace("+", "%2B")));
            }
        }
        return segments;
    }

    String field(String name) {
        return fields.get(name);
    }

    /**
     * Matches the method and the path against a pattern such as "cart/item/{}", where "{}" stands
     * for any one segment.
     */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) {
            return false;
        }
        String[] parts = pattern.split("/");
        if (parts.length != segments.size()) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals("{}") && !parts[i].equals(segments.get(i))) {
                return false;
            }
        }
        return true;
    }

    String segment(int index) {
        return segments.get(index);
    }

    int intSegment(int index) {
        return Integer.parseInt(segments.get(index));
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                fields.put(decode(pair), "");
            } else {
                fields.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            // "--" after the boundary closes the body.
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, dataEnd);

            String name = null;
            String fileName = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    name = parameter(header, "name");
                    fileName = parameter(header, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new Upload(fileName, data));
                } else {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = dataEnd + 2;
        }
    }

    /**
     * Reads name="value" out of a header such as Content-Disposition; "name" does not match the
     * end of "filename".
     */
    private static String parameter(String header, String name) {
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            if (trimmed.startsWith(name + "=")) {
                String value = trimmed.substring(name.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static String boundaryOf(String contentType) {
        for (String part : contentType.split(";")) {
            String trimmed = part.trim();
            if (trimmed.toLowerCase().startsWith("boundary=")) {
                String value = trimmed.substring("boundary=".length());
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
