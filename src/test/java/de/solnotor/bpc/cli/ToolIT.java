/*
 * Integration tests that drive the picocli Tool in-process through run(), which captures stdout,
 * stderr and the exit code, and then check the effects on a live cluster through a separate
 * low-level RestClient. The static client is opened once before all tests and closed after them,
 * so every helper that touches the cluster depends on connect() having run. Each test records the
 * indices, index patterns and files it creates in madeIndices and madeFiles, and removeWhatWasMade
 * deletes them after every test. Tests that create names register them before calling the tool, so
 * cleanup also happens when an assertion fails.
 */
package de.solnotor.bpc.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.hc.core5.http.HttpHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opensearch.client.Request;
import org.opensearch.client.RestClient;

import picocli.CommandLine;

/**
 * One test per job of the tool, run as main runs it, against the local cluster of cluster.sh:
 * OpenSearch on http://localhost:9201 and the TLS front with basic auth on https://localhost:9200.
 * The working directory is target/it-work, where EXPORT writes its zip files.
 */
class ToolIT {

    /**
     * Passed with -U by most tests; tests that omit -U reach whatever address the tool uses by
     * default.
     */
    private static final String PLAIN_URL = "http://localhost:9201";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Shared by all tests for setup and verification, independent of the tool's own connection.
     */
    private static RestClient cluster;

    /** Index names or patterns and files that the running test made; removed after it. */
    private final List<String> madeIndices = new ArrayList<>();
    /**
     * Paths are relative to the working directory, the same place EXPORT writes its zip files.
     */
    private final List<Path> madeFiles = new ArrayList<>();

    record Result(int exitCode, String out, String err) {
    }

    @BeforeAll
    static void connect() {
        cluster = RestClient.builder(new HttpHost("http", "localhost", 9201)).build();
    }

    @AfterAll
    static void disconnect() throws IOException {
        cluster.close();
    }

    @AfterEach
    void removeWhatWasMade() throws IOException {
        // ignore_unavailable=true keeps a name that was never created, or a pattern such as
        // itcopy_* that matches nothing, from failing the request; a pattern deletes every index
        // it matches.
        for (String index : madeIndices) {
            cluster.performRequest(new Request("DELETE", "/" + index + "?ignore_unavailable=true"));
        }
        for (Path file : madeFiles) {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void listShowsEachIndexWithItsAliasAndDocumentCount() throws IOException {
        createIndex("it_list_aliased", "it_list_alias", 3);
        createIndex("it_list_plain", null, 0);

        Result result = run("LIST", "-U", PLAIN_URL);

        // Passing err as the message shows the tool's error output when the exit code is wrong.
        assertEquals(0, result.exitCode(), result.err());
        // Cells of a row, after an empty one: Health, State, Index, Alias, Shards, Replicas, Docs Count.
        Map<String, List<String>> rows = result.out().lines()
                .map(line -> Arrays.stream(line.split("\\|")).map(String::trim).toList())
                .filter(cells -> cells.size() > 7)
                .collect(Collectors.toMap(cells -> cells.get(3), cells -> cells));
        // A row such as "| green | open | it_list_aliased | it_list_alias | 1 | 1 | 3 |" splits
        // into 8 cells with "" first, so index 3 is the name, 4 the alias and 7 the count; split
        // drops the trailing empty cell, and shorter lines are filtered out.
        assertEquals("it_list_alias", rows.get("it_list_aliased").get(4));
        assertEquals("3", rows.get("it_list_aliased").get(7));
        // An index without an alias is expected to show "[]" in the Alias column.
        assertEquals("[]", rows.get("it_list_plain").get(4));
    }

    @Test
    void deleteRemovesAnIndexAndFailsForAMissingOne() throws IOException {
        createIndex("it_delete", null, 1);

        Result deleted = run("DELETE", "-i", "it_delete", "-U", PLAIN_URL);
        assertEquals(0, deleted.exitCode(), deleted.err());
        assertTrue(deleted.out().contains("Index it_delete deleted."));
        // Checked against the cluster itself, not only against the tool's message.
        assertFalse(exists("it_delete"));

        // Deleting a name that does not exist must end with a non-zero exit code.
        assertNotEquals(0, run("DELETE", "-i", "it_delete_missing", "-U", PLAIN_URL).exitCode());
    }

    @Test
    void exportThroughAnAliasWritesSettingsMappingAndEveryDocument() throws IOException {
        // The physical name carries a 13-digit suffix while the export is requested through the
        // alias; 1500 documents make the distinct-id count below a check that the export does not
        // stop early.
        String physical = "it_export_1700000000000";
        createIndex(physical, "it_export", 1500);

        madeFiles.add(Path.of("it_export.zip"));

        Result result = run("EXPORT", "-i", "it_export", "-U", PLAIN_URL);

        assertEquals(0, result.exitCode(), result.err());
        try (ZipFile zip = new ZipFile(Path.of("it_export.zip").toFile())) {
            // Settings and mapping JSON are keyed by the physical index name, not by the alias
            // that was exported.
            assertTrue(MAPPER.readTree(zip.getInputStream(zip.getEntry("settings.json"))).has(physical));
            assertTrue(MAPPER.readTree(zip.getInputStream(zip.getEntry("mapping.json"))).has(physical));
            String data = new String(zip.getInputStream(zip.getEntry("data.ndjson")).readAllBytes(), StandardCharsets.UTF_8);
            Set<String> ids = new HashSet<>();
            // One hit per line; ids go into a set, so duplicated hits could not make up for
            // missing ones.
            for (String line : data.split("\n")) {
                JsonNode hit = MAPPER.readTree(line);
                assertTrue(hit.path("_source").has("n"), line);
                ids.add(hit.path("_id").asText());
            }
            assertEquals(1500, ids.size());
        }
        // The parts must exist only inside the zip and not be left loose in the working directory.
        for (String loose : List.of("settings.json", "mapping.json", "data.ndjson")) {
            assertFalse(Files.exists(Path.of(loose)), loose);
        }
    }

    @Test
    void importOfATimestampedExportMakesANewIndexWithAliasOnce() throws IOException {
        createIndex("it_stamped_1700000000000", "it_stamped", 5);
        // The export result is not asserted here; Files.move fails if the zip was not written.
        run("EXPORT", "-i", "it_stamped", "-U", PLAIN_URL);
        // The file is renamed so the import derives its target from "ItCopy": lowercased to the
        // alias itcopy and an index itcopy_ followed by 13 digits.
        Path zip = Files.move(Path.of("it_stamped.zip"), Path.of("ItCopy.zip"));
        madeFiles.add(zip);
        madeIndices.add("itcopy_*");

        Result result = run("IMPORT", "-f", zip.toString(), "-U", PLAIN_URL);

        assertEquals(0, result.exitCode(), result.err());
        // _cat/indices with format=json returns an array with one element per matching index.
        JsonNode copies = json("GET", "/_cat/indices/itcopy_*?format=json");
        assertEquals(1, copies.size());
        String copy = copies.get(0).path("index").asText();
        assertTrue(copy.matches("itcopy_\\d{13}"), copy);
        assertTrue(json("GET", "/_alias/itcopy").has(copy));
        // The copy must carry the same mapping as the source, compared under each index's own
        // name.
        assertEquals(json("GET", "/it_stamped_1700000000000/_mapping").path("it_stamped_1700000000000"),
                json("GET", "/" + copy + "/_mapping").path(copy));
        assertEquals(idsOf("it_stamped"), idsOf("itcopy"));

        // A second import of the same zip is refused because the alias exists, and no second
        // timestamped index appears.
        Result again = run("IMPORT", "-f", zip.toString(), "-U", PLAIN_URL);
        assertTrue(again.err().contains("Target alias 'itcopy' already exists"), again.err());
        assertEquals(1, json("GET", "/_cat/indices/itcopy_*?format=json").size());
    }

    @Test
    void importOfAPlainExportRestoresTheExactNameOnceAndFailsOnRejectedDocuments() throws IOException {
        // Without an alias the export is plain, and the import restores it under the zip's base
        // name it_plain_copy.
        createIndex("it_plain", null, 4);
        run("EXPORT", "-i", "it_plain", "-U", PLAIN_URL);
        Path zip = Files.move(Path.of("it_plain.zip"), Path.of("it_plain_copy.zip"));
        madeFiles.add(zip);
        madeIndices.add("it_plain_copy");

        Result result = run("IMPORT", "-f", zip.toString(), "-U", PLAIN_URL);

        assertEquals(0, result.exitCode(), result.err());
        assertEquals(idsOf("it_plain"), idsOf("it_plain_copy"));

        Result again = run("IMPORT", "-f", zip.toString(), "-U", PLAIN_URL);
        assertTrue(again.err().contains("Target index 'it_plain_copy' already exists"), again.err());

        // A hand-built zip: the second document sends "x" into the integer field n, so the cluster
        // rejects it and the tool must neither report success nor stay silent about it.
        Path rejecting = Path.of("it_rejecting.zip");
        madeFiles.add(rejecting);
        madeIndices.add("it_rejecting");
        Map<String, String> entries = Map.of(
                "settings.json", "{\"x\":{\"settings\":{}}}",
                "mapping.json", "{\"x\":{\"mappings\":{\"properties\":{\"n\":{\"type\":\"integer\"}}}}}",
                "data.ndjson", "{\"_id\":\"1\",\"_source\":{\"n\":1}}\n{\"_id\":\"2\",\"_source\":{\"n\":\"x\"}}\n");
        // Closing the stream writes the zip's central directory, which must happen before the tool
        // opens the file; the entry order from Map.of does not matter.
        try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(rejecting))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zipOut.putNextEntry(new ZipEntry(entry.getKey()));
                zipOut.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        Result rejected = run("IMPORT", "-f", rejecting.toString(), "-U", PLAIN_URL);
        assertFalse(rejected.out().contains("Import completed successfully"), rejected.out());
        assertTrue(rejected.err().contains("rejected documents"), rejected.err());
    }

    @Test
    void importOfAMissingZipMakesNoIndex() throws IOException {
        Result result = run("IMPORT", "-f", "it_missing.zip", "-U", PLAIN_URL);

        // The file name would name the index, so no index it_missing may have been created.
        assertTrue(result.err().contains("Zip file not found"), result.err());
        assertFalse(exists("it_missing"));
    }

    @Test
    void missingOptionsAreUsageErrorsBeforeAnyConnection() {
        // Port 1 stands for an address with no cluster; exit code 2, picocli's usage-error code,
        // and the messages show validation fails before any connection.
        String nobody = "http://localhost:1";

        Result delete = run("DELETE", "-U", nobody);
        assertEquals(2, delete.exitCode());
        assertTrue(delete.err().contains("The index name is required"), delete.err());
        Result export = run("EXPORT", "-U", nobody);
        assertEquals(2, export.exitCode());
        assertTrue(export.err().contains("The index name is required"), export.err());
        Result importWithoutFile = run("IMPORT", "-U", nobody);
        assertEquals(2, importWithoutFile.exitCode());
        assertTrue(importWithoutFile.err().contains("The file is required"), importWithoutFile.err());
    }

    @Test
    void securedConnectionNeedsInsecureFlagAndTheRightPassword() {
        // No -U, so the tool's default address is used; -k lets it accept the TLS front's
        // certificate.
        Result secured = run("LIST", "-k", "-u", "admin", "-p", "bpc-secret");
        assertEquals(0, secured.exitCode(), secured.err());
        assertTrue(secured.out().contains("Docs Count"), secured.out());

        // The same credentials without -k must fail.
        assertNotEquals(0, run("LIST", "-u", "admin", "-p", "bpc-secret").exitCode());
        Result wrongPassword = run("LIST", "-k", "-u", "admin", "-p", "wrong");
        assertNotEquals(0, wrongPassword.exitCode());
        // The basic-auth rejection must surface with its 401 status on stderr.
        assertTrue(wrongPassword.err().contains("401"), wrongPassword.err());
    }

    @Test
    void helpListsTheCommandsAndVersionPrintsOneLine() {
        Result help = run("--help");
        assertEquals(0, help.exitCode());
        for (String command : List.of("LIST", "DELETE", "EXPORT", "IMPORT")) {
            assertTrue(help.out().contains(command), help.out());
        }

        Result version = run("--version");
        assertEquals(0, version.exitCode());
        // Blank lines are dropped so exactly one non-blank line of version output is required.
        assertEquals(1, version.out().strip().lines().filter(line -> !line.isBlank()).count(), version.out());
    }

    /** Makes an index, with an alias when one is given, holding documents with ids 1..docs. */
    private void createIndex(String name, String alias, int docs) throws IOException {
        // Registered before the PUT so cleanup covers the index even if creation or the bulk load
        // fails.
        madeIndices.add(name);
        Request create = new Request("PUT", "/" + name);
        create.setJsonEntity(alias == null ? "{}" : "{\"aliases\":{\"" + alias + "\":{}}}");
        cluster.performRequest(create);
        if (docs > 0) {
            StringBuilder bulk = new StringBuilder();
            for (int i = 1; i <= docs; i++) {
                // Bulk NDJSON pairs an action line with a source line, each ending in a newline;
                // for docs = 2 the body is the index action for id 1, {"n":1}, then the index
                // action for id 2, {"n":2}.
                bulk.append("{\"index\":{\"_id\":\"").append(i).append("\"}}\n{\"n\":").append(i).append("}\n");
            }
            // refresh=true makes the documents visible to the tool's listing and export right
            // after this call.
            Request request = new Request("POST", "/" + name + "/_bulk?refresh=true");
            request.setJsonEntity(bulk.toString());
            cluster.performRequest(request);
        }
    }

    /** Runs the tool as main does and captures what it prints. */
    private static Result run(String... args) {
        // The original streams are kept and restored in finally, so later tests and JUnit print
        // normally even if execute throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            // Autoflush and UTF-8 match the decoding below, so nothing printed stays buffered when
            // the result is read.
            System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
            // CommandLine.execute returns the exit code instead of ending the JVM, which lets one
            // test run the tool several times.
            int exitCode = new CommandLine(new Tool()).execute(args);
            return new Result(exitCode, outBytes.toString(StandardCharsets.UTF_8), errBytes.toString(StandardCharsets.UTF_8));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private static JsonNode json(String method, String path) throws IOException {
        // performRequest throws for error statuses, so callers receive only bodies of successful
        // responses.
        return MAPPER.readTree(cluster.performRequest(new Request(method, path)).getEntity().getContent());
    }

    private static boolean exists(String index) throws IOException {
        // Status 200 means the index exists; any other status counts as absent.
        return cluster.performRequest(new Request("HEAD", "/" + index)).getStatusLine().getStatusCode() == 200;
    }

    private static Set<String> idsOf(String index) throws IOException {
        // A refresh first makes freshly imported documents searchable.
        json("POST", "/" + index + "/_refresh");
        Set<String> ids = new TreeSet<>();
        // size=100 caps the hits, enough for the small indices these comparisons use; the TreeSet
        // keeps failure messages sorted.
        json("GET", "/" + index + "/_search?size=100").path("hits").path("hits").forEach(hit -> ids.add(hit.path("_id").asText()));
        return ids;
    }
}
