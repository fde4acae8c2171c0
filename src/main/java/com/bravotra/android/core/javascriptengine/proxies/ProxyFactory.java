/*
 * Runs one loopback HTTP server per process, started by the first getOurProxy call. A daemon
 * accept thread gives each connection its own daemon thread running serve. getOurProxyUrl builds
 * links to this server carrying the remote URL as the url parameter. serve then either streams an
 * existing cache file, or downloads from the origin while writing the same bytes to the client and
 * to a temp file. The threads share only the cache directory, keyed by cacheFile's hash of the
 * URL.
 */
package com.bravotra.android.core.javascriptengine.proxies;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The process's local video proxy: an HTTP server on 127.0.0.1 that streams a remote video to the
 * player and keeps a copy in the app's cache dir, so a later request for it needs no network.
 */
public class ProxyFactory {

    /**
     * Stays null after a failed start, so each later getOurProxy call tries to start the server
     * again.
     */
    private static ProxyFactory instance;

    private final File mCacheDir;
    private final ServerSocket mServerSocket;

    /**
     * Null when the server socket cannot be opened; callers then use the original URL.
     */
    public static synchronized ProxyFactory getOurProxy(Context ctx) {
        if (instance == null) {
            try {
                instance = new ProxyFactory(ctx);
            } catch (IOException e) {
                Log.e("BravotraSDK", "### Video proxy not started: " + e);
            }
        }
        return instance;
    }

    private ProxyFactory(Context ctx) throws IOException {
        // Copies go in the app's cache directory, which the system may clear; a missing copy only
        // means the next request goes to the origin. Up to 50 unaccepted connections can queue on
        // the socket.
        mCacheDir = ctx.getCacheDir();
        // Port 0: the system picks a free port; only this device can connect.
        mServerSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "BravotraVideoProxy");
        // Daemon threads never keep the process alive on their own.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * With allowCachedFileUri and a complete copy, that file's URI; otherwise the proxy URL, which
     * serves the copy when there is one and the origin when not.
     */
    public String getOurProxyUrl(String url, boolean allowCachedFileUri) {
        // Computing the name does not create the file; exists() is what decides a cache hit.
        File cached = cacheFile(url);
        if (allowCachedFileUri && cached.exists()) {
            return Uri.fromFile(cached).toString();
        }
        try {
            // Encoding keeps the url's own ?, & and = characters inside the single parameter;
            // serve decodes it back.
            return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/?url=" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached in practice.
            return url;
        }
    }

    private void acceptLoop() {
        // A failed accept is logged and the loop goes on; once the socket is closed, the loop
        // ends.
        while (!mServerSocket.isClosed()) {
            try {
                final Socket client = mServerSocket.accept();
                // One thread per connection, so a slow download does not hold up other requests.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }, "BravotraVideoProxy");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                Log.e("BravotraSDK", "### Video proxy accept failed: " + e);
            }
        }
    }

    private void serve(Socket client) {
        File tmp = null;
        // try-with-resources closes the socket on every path, and closing it is what ends a body
        // sent without Content-Length.
        try (Socket s = client) {
            // ISO-8859-1 maps every byte to one char, so reading the request line never fails on
            // unusual bytes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            // The request headers (Range among them) are not used: the whole body is always sent.
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) { }
            OutputStream out = s.getOutputStream();

            // For "GET /?url=abc HTTP/1.1", substring(at + 5) is "abc HTTP/1.1", and splitting on
            // spaces leaves "abc". A null line, which means the client closed before sending, or a
            // missing parameter gets a 400 with an empty body.
            int at = requestLine == null ? -1 : requestLine.indexOf("?url=");
            if (at < 0 || !requestLine.startsWith("GET ")) {
                writeHead(out, "400 Bad Request", null, 0);
                return;
            }
            String url = URLDecoder.decode(requestLine.substring(at + 5).split(" ")[0], "UTF-8");

            File cached = cacheFile(url);
            // A hit needs no network, and the file gives an exact Content-Length.
            if (cached.exists()) {
                writeHead(out, "200 OK", null, cached.length());
                try (InputStream in = new FileInputStream(cached)) {
                    copy(in, out, null);
                }
                return;
            }

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 200 is passed on with the origin's code and an empty body, and
            // nothing is cached.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                writeHead(out, code + " Origin Error", null, 0);
                return;
            }
            // The head goes out before any body, so a later failure can only cut the stream short.
            // getContentLengthLong is -1 when the origin sends no length, which writeHead treats
            // as unknown.
            writeHead(out, "200 OK", conn.getContentType(), conn.getContentLengthLong());
            // Written under a temp name, so only a complete copy ever has the cache file's name.
            tmp = File.createTempFile("video", ".part", mCacheDir);
            try (InputStream in = conn.getInputStream(); OutputStream file = new FileOutputStream(tmp)) {
                copy(in, out, file);
            }
            // The temp file sits in the cache dir itself, so the rename stays on one filesystem.
            // If the player disconnects mid-stream, the write throws, this rename is skipped, and
            // finally deletes the partial file. After a successful rename, the delete finds
            // nothing at the temp path.
            if (!tmp.renameTo(cached)) {
                Log.e("BravotraSDK", "### Video proxy could not keep " + url);
            }
        } catch (Exception e) {
            Log.e("BravotraSDK", "### Video proxy request failed: " + e);
        } finally {
            if (tmp != null) {
                tmp.delete();
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String contentType, long length) throws IOException {
        // Connection: close tells the player that each response ends its connection, which matches
        // one request per socket here.
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\nConnection: close\r\n");
        if (contentType != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
        }
        // Without a known length the end of the body is the closed connection.
        if (length >= 0) {
            head.append("Content-Length: ").append(length).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void copy(InputStream in, OutputStream out, OutputStream file) throws IOException {
        byte[] buf = new byte[16 * 1024];
        // read returns -1 only at end of stream; each chunk goes to the file before the client,
        // and a failure writing to either ends the copy by exception.
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            if (file != null) {
                file.write(buf, 0, n);
            }
            out.write(buf, 0, n);
        }
        out.flush();
    }

    /** The copy's name comes from a hash of the URL, so any URL maps to a safe file name. */
    private File cacheFile(String url) {
        try {
            StringBuilder name = new StringBuilder("video_");
            // SHA-1 gives 20 bytes, so the name is "video_" plus 40 hex digits, and the same URL
            // maps to the same file on every run.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(mCacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
