package server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stands in for the users' WebDAV file store: it is handed on to a served WebDAV server,
 * Debian's rclone ("rclone serve webdav DIR --addr 127.0.0.1:PORT --user U --pass P"), on a free
 * port over a new temporary folder, which the tests and the start command read and fill.
 */
public class WebDavServer {
    public final File dir;
    public final int port;
    public final String user;
    public final String password;
    private final Process process;

    private WebDavServer(File dir, int port, String user, String password, Process process) {
        this.dir = dir;
        this.port = port;
        this.user = user;
        this.password = password;
        this.process = process;
    }

    /** rclone over a new empty folder; it asks for user and password (401 without them). */
    public static WebDavServer start(String user, String password) throws IOException {
        File dir = Files.createTempDirectory("webdav").toFile();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process process = new ProcessBuilder("rclone", "serve", "webdav", dir.getAbsolutePath(),
                "--addr", "127.0.0.1:" + port, "--user", user, "--pass", password)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    process.destroyForcibly();
                    throw new IOException("rclone serve webdav did not start", e);
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
        return new WebDavServer(dir, port, user, password, process);
    }

    /** The store's address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The file at path (e.g. "users/7c/42/a.txt") in the store's folder. */
    public File file(String path) {
        return new File(dir, path);
    }

    /** Writes a file into the store, making its folders. */
    public File put(String path, String text) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public void stop() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
        }
        deleteAll(dir);
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteAll(child);
        }
        file.delete();
    }
}
