package com.meldarel.adroit.mavan.plugin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the goal on example/pom.xml against a server on localhost that records the upload.
 */
class MavenFileParseClientMojoTest {

    @TempDir
    Path dir;

    private HttpServer server;
    private int status = 200;
    private int requests;
    private String uri;
    private String apiSecretKey;
    private String contentType;
    private byte[] body;

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            uri = exchange.getRequestURI().toString();
            apiSecretKey = exchange.getRequestHeaders().getFirst("apiSecretKey");
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            final byte[] answer = "report rejected".getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private void run(final String sourceFilePath, final String screenshotImagePath) throws Exception {
        final MavenFileParseClientMojo mojo = new MavenFileParseClientMojo(
                "key-1", sourceFilePath, "http://localhost:" + server.getAddress().getPort(), screenshotImagePath, new ObjectMapper());
        final MavenProject project = new MavenProject();
        project.setFile(new File("example/pom.xml").getAbsoluteFile());
        final Field field = MavenFileParseClientMojo.class.getDeclaredField("project");
        field.setAccessible(true);
        field.set(mojo, project);
        mojo.execute();
    }

    /** Each part of the last upload as "name/filename" to its content; the body must close the boundary. */
    private Map<String, String> parts() {
        final String delimiter = "--" + contentType.replaceAll(".*boundary=\"([^\"]+)\".*", "$1");
        final String text = new String(body, ISO_8859_1);
        assertTrue(text.endsWith(delimiter + "--"));
        final Matcher part = Pattern.compile("(?s)" + Pattern.quote(delimiter)
                + "\r\nContent-Disposition: form-data; name=\"([^\"]*)\"; filename=\"([^\"]*)\"\r\nContent-Type: application/octet-stream\r\n\r\n(.*?)\r\n(?="
                + Pattern.quote(delimiter) + ")").matcher(text);
        final Map<String, String> parts = new HashMap<>();
        while (part.find()) {
            parts.put(part.group(1) + "/" + part.group(2), part.group(3));
        }
        return parts;
    }

    @Test
    void uploadsTheFreshReportAndEveryScreenshot() throws Exception {
        // The goal runs only Surefire's test goal, so the example's test is compiled first.
        final InvocationRequest compile = new DefaultInvocationRequest();
        compile.setPomFile(new File("example/pom.xml"));
        compile.setGoals(List.of("test-compile"));
        assertEquals(0, new DefaultInvoker().execute(compile).getExitCode());
        final Path report = Path.of("example/target/surefire-reports/TEST-example.AdditionTest.xml").toAbsolutePath();
        Files.deleteIfExists(report);
        Files.createDirectories(dir.resolve("shots/sub"));
        Files.write(dir.resolve("shots/home.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Files.write(dir.resolve("shots/sub/login.png"), new byte[] {(byte) 0xff, 0, 1});

        run(report.toString(), dir.resolve("shots").toString());

        assertEquals(1, requests);
        assertEquals("/api/v1/qa/reportUploadByApiKey?jenkinsBuildVersion=42", uri);
        assertEquals("key-1", apiSecretKey);
        final Map<String, String> parts = parts();
        assertEquals(new String(Files.readAllBytes(report), ISO_8859_1), parts.remove("file/TEST-example.AdditionTest.xml"));
        assertEquals(Map.of("screenshots/home.png", "\u0089PNG", "screenshots/login.png", "\u00ff\u0000\u0001"), parts);
    }

    @Test
    void sendsOnlyTheReportWithoutAScreenshotFolder() throws Exception {
        final Path report = Files.writeString(dir.resolve("report.xml"), "<testsuite/>");
        for (final String screenshotImagePath : new String[] {" ", dir.resolve("absent").toString()}) {
            run(report.toString(), screenshotImagePath);
            assertEquals(Map.of("file/report.xml", "<testsuite/>"), parts());
        }
    }

    @Test
    void failsOnAnErrorStatusOrAMissingReport() throws Exception {
        final Path report = Files.writeString(dir.resolve("report.xml"), "<testsuite/>");
        status = 400;
        final MojoExecutionException rejected = assertThrows(MojoExecutionException.class, () -> run(report.toString(), ""));
        assertTrue(rejected.getMessage().contains("report rejected"), rejected.getMessage());

        status = 200;
        assertThrows(MojoExecutionException.class, () -> run(dir.resolve("absent.xml").toString(), ""));
        assertEquals(1, requests);
    }
}
