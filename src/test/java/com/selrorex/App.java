package com.selrorex;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SelrorexServer;

/**
 * Runs Selrorex as a person starts it from a terminal: in a JVM of its own, on a home folder of its
 * own, with stubs/bin on PATH and the service setting pointing at a service stand-in; it is driven
 * through the Cocoa stand-in's console.
 */
public class App implements AutoCloseable {
    public final File home;
    public final SelrorexServer server;
    /** Every line the program printed, including what NSWorkspace opened. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process process;
    private Writer input;

    public App(File home, SelrorexServer server) {
        this.home = home;
        this.server = server;
    }

    /** A new home folder holding the given library. */
    public static File home(AlbumData library) throws IOException {
        File home = Files.createTempDirectory("selrorex").toFile();
        if (library != null) library.write(new File(home, "Pictures/iPhoto Library"));
        return home;
    }

    public App start() throws IOException {
        ProcessBuilder builder = new ProcessBuilder("java", "-Duser.home=" + home,
            "-Dselrorex.server=http://127.0.0.1:" + server.port(), "-Dselrorex.domain=localhost",
            "-cp", "target/classes" + File.pathSeparator + "target/dependency/*", "com.selrorex.cocoa.Main");
        builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        builder.redirectError(ProcessBuilder.Redirect.appendTo(new File(home, "stderr.txt")));
        process = builder.start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    output.add(line);
                    lines.add(line);
                }
            } catch (IOException e) {
                // the program ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Sends a console command and answers what it printed; an error answer fails the test. */
    public String send(String command) throws Exception {
        input.write(command + "\n");
        input.flush();
        StringBuilder out = new StringBuilder();
        while (true) {
            String line = lines.poll(120, TimeUnit.SECONDS);
            if (line == null) fail("no answer to " + command + "\n" + out);
            if (line.equals("ok")) return out.toString();
            if (line.startsWith("error: ")) throw new AssertionError(command + ": " + line + "\n" + out);
            out.append(line).append('\n');
        }
    }

    public String show() throws Exception {
        return send("show");
    }

    public void await(String name, String text) throws Exception {
        send("wait " + name + " " + text);
    }

    /** Waits for a line the program prints by itself, such as an address NSWorkspace opens. */
    public String printed(String start) throws Exception {
        for (int i = 0; i < 300; i++) {
            synchronized (output) {
                for (String line : output) {
                    if (line.startsWith(start)) return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never printed " + start + "\n" + output);
    }

    /** Registers an account through Preferences' Sign Up. */
    public void signUp(String username, String password) throws Exception {
        send("click preferencesItem");
        send("click signupButton");
        send("type registerEmailTextField " + username + "@example.com");
        register(username, password, password);
        for (int i = 0; i < 100 && show().contains("window registerPanel"); i++) Thread.sleep(100);
    }

    /** Fills in the registration panel and clicks Register. */
    public void register(String username, String password, String confirm) throws Exception {
        send("type registerUsernameTextField " + username);
        send("type registerPasswordTextField " + password);
        send("type confirmTextField " + confirm);
        send("click registerButton");
    }

    /** Ends the input, as a person's Control-D does, and waits until the program has quit. */
    public void quit() throws Exception {
        quit(null);
    }

    /** Sends a command that ends the program (it answers nothing), then ends the input, and waits until the program has quit. */
    public void quit(String command) throws Exception {
        if (command != null) input.write(command + "\n");
        input.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) fail("the program did not quit");
    }

    public void close() {
        if (process != null) process.destroyForcibly();
    }
}
