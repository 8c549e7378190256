/*
 * Serves HTTP/1.0 on the loopback address, one daemon thread per connection: a looping stream of a
 * file read at construction, a 7.html page of live figures, .pls and .m3u playlists naming its
 * root, and the files of a folder. It needs no source feeding it, as a SHOUTcast server does.
 */
package com.belvotor.lagupadiband;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a SHOUTcast radio server, which cannot be had here: a small HTTP server on
 * 127.0.0.1. At its root it streams an audio file in a loop, at the bitrate it is told, to each
 * listener; /7.html answers its own live figures (listeners now, status, peak, max, unique
 * listener addresses, bitrate, title); /listen.pls and /listen.m3u link to its stream; /files/NAME
 * serves the files of a folder. Start it with
 * java -cp target/classes com.belvotor.lagupadiband.RadioServer PORT STREAM_FILE FILES_FOLDER BITRATE MAX_LISTENERS TITLE
 */
public class RadioServer {
    private final int port;
    private final byte[] stream;
    private final File files;
    private final int bitrate;
    private final int maxListeners;
    private final String title;
    private final Set<String> uniqueAddresses = new HashSet<>();
    private final Set<Socket> clients = new HashSet<>();
    private int listeners;
    private int peakListeners;
    private ServerSocket server;
    private Thread acceptor;

    public RadioServer(int port, File streamFile, File filesFolder, int bitrate, int maxListeners, String title) throws IOException {
        this.port = port;
        this.stream = Files.readAllBytes(streamFile.toPath());
        this.files = filesFolder;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
        this.title = title;
    }

    public static void main(String[] args) throws IOException {
        RadioServer radio = new RadioServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]),
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5]);
        radio.start();
        System.out.println("Radio server on http://127.0.0.1:" + args[0] + "/ (stop with Ctrl-C)");
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    }
                } catch (IOException closed) {
                    // stop() closed the socket.
                }
            }
        }, "RadioServer:" + port);
        acceptor.start();
    }

    /**
     * Closes the port and every connection, streams included. The port is free on return: the
     * socket is only let go once the thread blocked accepting on it has left.
     */
    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            String host = "127.0.0.1:" + port;
            for (String header; (header = in.readLine()) != null && header.length() > 0; ) {
                if (header.toLowerCase().startsWith("host:")) {
                    host = header.substring(5).trim();
                }
            }
            String[] parts = request != null ? request.split(" ") : new String[0];
            String path = parts.length > 1 ? parts[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/") || path.equals("/;")) {
                streamTo(socket, out);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) {
                    // The status figure is always 1 here, where a SHOUTcast server gives 0 while
                    // no source is connected; the last field is the server's own title, where
                    // SHOUTcast gives the current song.
                    body = "<html><body>" + listeners + "," + 1 + "," + peakListeners + "," + maxListeners + ","
                            + uniqueAddresses.size() + "," + bitrate + "," + title + "</body></html>";
                }
                answer(out, "200 OK", "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/listen.pls")) {
                answer(out, "200 OK", "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/\nTitle1=" + title
                        + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/listen.m3u")) {
                answer(out, "200 OK", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + title + "\nhttp://" + host + "/\n").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && path.indexOf("..") < 0 && new File(files, path.substring(7)).isFile()) {
                File file = new File(files, path.substring(7));
                answer(out, "200 OK", contentType(file.getName()), Files.readAllBytes(file.toPath()));
            } else {
                answer(out, "404 Not Found", "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException gone) {
            // The listener went away.
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static void answer(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** Sends the file again and again, a tenth of a second's worth of bytes at a time. */
    private void streamTo(Socket socket, OutputStream out) throws IOException {
        synchronized (this) {
            if (listeners >= maxListeners) {
                answer(out, "503 Service Unavailable", "text/plain", "server full\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            uniqueAddresses.add(socket.getInetAddress().getHostAddress());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nicy-name: " + title + "\r\nicy-br: " + bitrate + "\r\nContent-Type: audio/x-wav\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
            for (int offset = 0; ; offset = (offset + chunk) % stream.length) {
                out.write(stream, offset, Math.min(chunk, stream.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }
}
