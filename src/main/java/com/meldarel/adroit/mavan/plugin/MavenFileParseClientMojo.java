/*
 * Runs the current project's tests through a separate Maven invocation of Surefire, then uploads a
 * report file, plus any screenshots, to a remote endpoint as a hand-built multipart/form-data
 * POST. execute fixes the order: tests first, then the build number is read from the BUILD_NUMBER
 * environment variable into a field, then uploadFile builds the URL from that field and sends the
 * request. uploadFile gathers the parts into a map, buildMultipartData and mapByteArrays turn it
 * into a list of byte chunks, and the HTTP client streams those chunks as the body. Every failure
 * surfaces as a MojoExecutionException.
 */
package com.meldarel.adroit.mavan.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.Invoker;
import org.apache.maven.shared.invoker.MavenInvocationException;

/**
 * The goal name "xmltojson" is what users invoke, and by default it binds to the initialize phase.
 */
@Mojo(name = "xmltojson", defaultPhase = LifecyclePhase.INITIALIZE)
public class MavenFileParseClientMojo extends AbstractMojo {

    @Parameter(property = "projectAccessKey", readonly = true)
    private final String projectAccessKey;

    @Parameter(property = "sourceFilePath", readonly = true)
    private final String sourceFilePath;

    @Parameter(property = "projectBaseUrl", readonly = true)
    private final String projectBaseUrl;

    @Parameter(property = "screenshotImagePath", readonly = true)
    private final String screenshotImagePath;

    private final HttpClient httpClient;
    private final ObjectMapper mapper;
    /**
     * Set in execute just before uploadFile reads it. If BUILD_NUMBER is unset it stays null, and
     * String.format writes the text "null" into the query string.
     */
    private String jenkinsVersion;

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    private MavenProject project;

    @Inject
    public MavenFileParseClientMojo(
            final String projectAccessKey,
            final String sourceFilePath,
            final String projectBaseUrl,
            final String screenshotImagePath,
            final ObjectMapper mapper) {
        this.projectAccessKey = projectAccessKey;
        this.sourceFilePath = sourceFilePath;
        this.projectBaseUrl = projectBaseUrl;
        this.screenshotImagePath = screenshotImagePath;
        this.mapper = mapper;
        // One client is built per mojo instance and reused for the single upload request.
        this.httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build();
    }

    @Override
    public void execute() throws MojoExecutionException {
        try {
            // The tests run before the upload so the report file at sourceFilePath is produced
            // first.
            surefireRunPlugin();
            System.out.println("jerkin-build-version" + System.getenv("BUILD_NUMBER"));
            jenkinsVersion = System.getenv("BUILD_NUMBER");
            uploadFile();
        } catch (final Exception exception) {
            // Every exception is wrapped again here, including MojoExecutionException from the
            // nested calls.
            throw new MojoExecutionException(exception);
        }
    }

    /**
     * Each map value is either a byte[] (one part, named by filename) or a Map of name to bytes
     * (one part per entry, all under the same field name, each named by its own key). For example,
     * {"file": report bytes} yields separator, header, bytes and CRLF, then the closing delimiter.
     * HashMap iteration means part order is not fixed.
     */
    private List<byte[]> buildMultipartData(Map<String, Object> data, String boundary, String filename) {
        List<byte[]> byteArrays = new ArrayList<>();
        // The same array instance is appended once per part, which works because the chunks are
        // only read.
        byte[] separator = ("--" + boundary + "\r\nContent-Disposition: form-data; name=").getBytes(StandardCharsets.UTF_8);

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof byte[]) {
                mapByteArrays(separator, entry.getKey(), (byte[]) entry.getValue(), filename, byteArrays);
            } else {
                ((Map<String, byte[]>) entry.getValue()).entrySet().forEach(innerEntry -> mapByteArrays(
                        separator,
                        entry.getKey(),
                        innerEntry.getValue(),
                        innerEntry.getKey(),
                        byteArrays));
            }
        }

        // The trailing "--" marks the end of the multipart body.
        byteArrays.add(("--" + boundary + "--").getBytes(StandardCharsets.UTF_8));
        return byteArrays;
    }

    private void mapByteArrays(final byte[] separator, final String key, final byte[] value, final String filename, final List<byte[]> bufferData) {
        System.out.printf(key + " " + value);
        bufferData.add(separator);
        // The blank line produced by the double CRLF separates the part headers from the raw
        // content.
        bufferData.add(("\"" + key + "\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        bufferData.add(value);
        bufferData.add("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private void uploadFile() throws IOException, InterruptedException, MojoExecutionException {
        final String uploadUrl = String.format(Constants.UPLOAD_API_URL, projectBaseUrl, jenkinsVersion);

        final Path path = Path.of(sourceFilePath);
        // The random UUID keeps the boundary unlikely to occur inside file bytes. The same value
        // must appear in both the body and the Content-Type header.
        final String boundary = "-------------" + UUID.randomUUID();
        Map<String, Object> dataMap = new HashMap<>();
        // The whole report is read into memory; a missing file throws here before any request is
        // sent.
        dataMap.put(Constants.FILE, getUploadedFile(path));

        // Screenshots are optional and are added only when the path is non-blank and exists.
        if (StringUtils.isNotBlank(screenshotImagePath) && Files.exists(Path.of(screenshotImagePath))) {
            dataMap.put(
                    Constants.SCREENSHOT,
                    getScreenshotFiles(Path.of(screenshotImagePath)));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(uploadUrl))
                .POST(HttpRequest.BodyPublishers.ofByteArrays(
                        buildMultipartData(
                                dataMap,
                                boundary,
                                path.toFile().getName())))
                .header("Content-Type", String.format("%s %s=\"%s\"", Constants.MEDIA_TYPE, Constants.BOUNDARY, boundary))
                .header("accept", "*/*")
                .header("apiSecretKey", projectAccessKey)
                .build();

        final HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any 4xx or 5xx status fails the build, with the server's response text as the message.
        if (response.statusCode() >= 400) {
            throw new MojoExecutionException(response.body());
        }
    }

    private byte[] getUploadedFile(final Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    /**
     * Files.walk recurses into subdirectories and yields the start path itself, so a single file
     * also works. Each regular file maps bare file name to contents; with no files the result is
     * an empty map.
     */
    public Map<String, byte[]> getScreenshotFiles(final Path filePath) throws IOException {
        try (final Stream<Path> paths = Files.walk(filePath)) {
            return paths
                    .filter(Files::isRegularFile)
                    .map(path -> {
                        try {
                            return Map.of(path.getFileName().toString(), Files.readAllBytes(path));
                        } catch (IOException e) {
                            // A file that cannot be read yields null and is dropped by the next
                            // filter instead of aborting the walk.
                            return null;
                        }
                    })
                    .filter(Objects::nonNull)
                    .reduce((firstMap, secondMap) -> Stream
                            .concat(firstMap.entrySet().stream(), secondMap.entrySet().stream())
                            .collect(
                                    Collectors.toMap(
                                            Map.Entry::getKey, Map.Entry::getValue,
                                            (firstBytes, secondBytes) -> firstBytes)))
                    .orElse(Collections.emptyMap());
        }
    }

    private void surefireRunPlugin() throws MojoExecutionException {
        try {
            Invoker invoker = new DefaultInvoker();
            InvocationRequest invocationRequest = new DefaultInvocationRequest();
            // Targets the POM of the project this mojo runs in, so the tests of that same project
            // run.
            invocationRequest.setPomFile(project.getFile());

            // Invoke the Surefire plugin (testing plugin)
            invocationRequest.setGoals(Collections.singletonList("org.apache.maven.plugins:maven-surefire-plugin:3.0.0:test"));
            invoker.execute(invocationRequest);
        } catch (final MavenInvocationException exception) {
            throw new MojoExecutionException("Failed to execute maven-surefire-plugin", exception);
        }
    }
}
